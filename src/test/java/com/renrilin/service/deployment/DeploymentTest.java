package com.renrilin.service.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ServiceHarness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deployment from the service's start: a new device whose data folder holds deploy.properties (the stand-in's HTTPS
 * website host, its deployment token and its certificate's fingerprint) holds the UI's login back while it deploys,
 * fetches the deployment package, runs the Linux user script (the user home it prints is set and locked) and
 * registers by itself, with no login from the UI. A fingerprint that is not the host's leaves the host refused.
 */
@Timeout(120)
class DeploymentTest {

    @TempDir
    Path tmp;

    @Test
    void registersByItselfFromTheDeploymentPackageOfTheWhitelistedHost() throws Exception {
        final Path userHome = Files.createDirectories(tmp.resolve("deployed-user"));
        try (ServiceHarness service = new ServiceHarness(tmp,
                "deployment.linuxUserScript=echo AGENT_USERNAME=user@example.com; echo AGENT_USER_HOME=" + userHome)) {
            service.writeDeployProperties("0".repeat(64));
            service.startService();
            service.waitUntil(() -> service.log().contains("Unable to make request to https://127.0.0.1:" + service.httpsPort), "the host to be refused");
            assertTrue(service.log().contains("SSLHandshakeException"), service.log());
            final String[] delayed = service.request("/v1/LoginSetup", "{}", service.uiInfoToken);
            assertEquals("503", delayed[0], delayed[1] + service.log().lines().filter(l -> l.contains("Deploy::")).toList());
            assertTrue(delayed[1].contains("DELAY_LOGIN"), delayed[1]);
            service.stopService();

            service.writeDeployProperties(null);
            service.startService();
            service.waitUntil(() -> service.request("/v1/ApplicationStatus", null, service.uiInfoToken)[1].contains("\"authorized\":true"),
                    "the device to register by itself");
            assertTrue(service.log().contains("SET user home to " + userHome + " and locked"), service.log());
        }
    }
}
