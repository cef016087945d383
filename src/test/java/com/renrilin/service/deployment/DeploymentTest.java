package com.renrilin.service.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ServiceHarness;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 22 from the service's start: a new device whose data folder holds deploy.properties (the stand-in's HTTPS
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
        final int httpsPort;
        try (ServerSocket free = new ServerSocket(0)) {
            httpsPort = free.getLocalPort();
        }
        final Path userHome = Files.createDirectories(tmp.resolve("deployed-user"));
        try (ServiceHarness service = new ServiceHarness(tmp, "web.httpsPort=" + httpsPort,
                "deployment.linuxUserScript=echo AGENT_USERNAME=user@example.com; echo AGENT_USER_HOME=" + userHome)) {
            final String fingerprint;
            try (InputStream in = Files.newInputStream(tmp.resolve("authority/web.crt"))) {
                fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded()));
            }
            final String deploy = "DEPLOYMENT_URL=https://127.0.0.1:" + httpsPort + "\nDEPLOYMENT_POLICY_TOKEN=stand-in-deployment-token\n";

            Files.writeString(service.data.resolve("deploy.properties"), deploy + "SSL_WHITELIST=" + "0".repeat(64) + "\n");
            service.startService();
            service.waitUntil(() -> service.log().contains("Unable to make request to https://127.0.0.1:" + httpsPort), "the host to be refused");
            assertTrue(service.log().contains("SSLHandshakeException"), service.log());
            final String[] delayed = service.request("/v1/LoginSetup", "{}", service.uiInfoToken);
            assertEquals("503", delayed[0], delayed[1] + service.log().lines().filter(l -> l.contains("Deploy::")).toList());
            assertTrue(delayed[1].contains("DELAY_LOGIN"), delayed[1]);
            service.stopService();

            Files.writeString(service.data.resolve("deploy.properties"), deploy + "SSL_WHITELIST=" + fingerprint + "\n");
            service.startService();
            service.waitUntil(() -> service.request("/v1/ApplicationStatus", null, service.uiInfoToken)[1].contains("\"authorized\":true"),
                    "the device to register by itself");
            assertTrue(service.log().contains("SET user home to " + userHome + " and locked"), service.log());
        }
    }
}
