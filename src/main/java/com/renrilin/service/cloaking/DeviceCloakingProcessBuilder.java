package com.renrilin.service.cloaking;

import com.lorbetec.service.AgentPaths;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

/**
 * Runs the Mac commands that hide and show the app bundle and restart the Dock.
 */
class DeviceCloakingProcessBuilder {

    private final AgentPaths agentPaths;

    @Inject
    DeviceCloakingProcessBuilder(AgentPaths agentPaths) {
        this.agentPaths = agentPaths;
    }

    void hideAppMac() throws IOException, InterruptedException {
        run(List.of("chflags", "hidden", agentPaths.getMacAppPackage().toString()));
    }

    void revealAppMac() throws IOException, InterruptedException {
        run(List.of("chflags", "nohidden", agentPaths.getMacAppPackage().toString()));
    }

    /**
     * A failure is only logged: the Dock then shows the change after its next restart.
     */
    void restartDockMac() {
        try {
            run(List.of("killall", "Dock"));
        } catch (IOException | InterruptedException e) {
            DeviceCloakingService.log.warn("Unable to restart the Dock: {}", e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        int exit = process.waitFor();
        if (exit != 0) {
            throw new IOException(command + " exited with " + exit);
        }
    }
}
