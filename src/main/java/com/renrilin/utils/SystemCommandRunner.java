package com.renrilin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Runs a command to its end, gathering what it writes to standard out and error.
 */
public class SystemCommandRunner {

    private final ProcessBuilder processBuilder;
    private StringBuilder stdOut;
    private StringBuilder stdErr;

    public SystemCommandRunner(final ProcessBuilder processBuilder) {
        this.processBuilder = processBuilder;
    }

    /** @param redirectErrorStream true to gather standard error into standard out */
    public SystemCommandRunner(final String[] cmd, final boolean redirectErrorStream) {
        this(new ProcessBuilder(cmd).redirectErrorStream(redirectErrorStream));
    }

    public SystemCommandRunner stdOut(final StringBuilder out) {
        this.stdOut = out;
        return this;
    }

    public SystemCommandRunner stdErr(final StringBuilder err) {
        this.stdErr = err;
        return this;
    }

    /**
     * Starts the command and waits for it to end.
     *
     * @return its exit code
     * @throws IOException when it cannot be started or the wait is interrupted
     */
    public int start() throws IOException {
        final Process process = processBuilder.start();
        process.getOutputStream().close();
        final Thread errReader = Thread.ofVirtual().start(() -> read(process.getErrorStream(), stdErr));
        read(process.getInputStream(), stdOut);
        try {
            final int exit = process.waitFor();
            errReader.join();
            return exit;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted waiting for " + processBuilder.command(), e);
        }
    }

    private static void read(final InputStream in, final StringBuilder sb) {
        try (in) {
            final String text = new String(in.readAllBytes(), Charset.defaultCharset());
            if (sb != null) {
                synchronized (sb) {
                    sb.append(text);
                }
            }
        } catch (IOException e) {
            // the process has gone; what was read so far is kept
        }
    }
}
