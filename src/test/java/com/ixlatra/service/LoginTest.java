package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Login through the UI: the service, started as its own process, logs in to the authority stand-in with the legacy
 * message /v0/LoginRequest (handshake, auth rules, login, then config, settings, licensed features, plans and
 * destinations). A wrong password gives the plain login failure, the right one a session token and an authorized
 * device, which stays authorized across a restart and then has its typed upgrade check answered by the
 * stand-in.
 */
@Timeout(120)
class LoginTest {

    @TempDir
    Path tmp;
    private ServiceHarness service;

    @Test
    void logsInWithTheRightPasswordOnlyAndStaysAuthorizedAfterARestart() throws Exception {
        try (ServiceHarness harness = new ServiceHarness(tmp)) {
            service = harness;
            service.startService();
            final String username = "user@example.com";
            final String[] wrong = service.request("/v0/LoginRequest", "{\"username\":\"" + username + "\",\"password\":\"not-the-password\"}", service.uiInfoToken);
            assertEquals("400", wrong[0], wrong[1] + log());
            assertTrue(wrong[1].contains("{\"id\":\"FAILED\""), wrong[1]);
            assertTrue(service.request("/v1/ApplicationStatus", null, service.uiInfoToken)[1].contains("\"authorized\":false"));

            final String[] right = service.request("/v0/LoginRequest", ServiceHarness.LOGIN, service.uiInfoToken);
            assertEquals("200", right[0], right[1] + log());
            assertTrue(right[1].contains("\"errors\":[]") && right[1].matches(".*\"httpToken\":\"[0-9a-f]+\".*"), right[1]);
            assertTrue(service.request("/v1/ApplicationStatus", null, service.uiInfoToken)[1].contains("\"authorized\":true"));

            // Restarted, the service reads its model back and signs in again with the login key it was issued.
            service.stopService();
            service.startService();
            final String[] status = service.request("/v1/ApplicationStatus", null, service.uiInfoToken);
            assertTrue(status[1].contains("\"authorized\":true") && status[1].contains(username), status[1] + log());

            // Signed in as it starts, with its login key, it takes an access token from the website host the stand-in named:
            // the typed upgrade check is answered there, with no upgrade on offer.
            service.logIn();
            service.waitUntil(() -> service.request("/v0/Command", "{\"command\":\"upgrade check\"}", service.loginToken)[1]
                    .contains("\\\"state\\\": \\\"CURRENT\\\""), "the upgrade check to be answered by the stand-in");
        }
    }

    /** The service's log lines of its authorization, for a failure's message. */
    private String log() throws IOException {
        return "\n" + String.join("\n", service.log().lines().filter(l -> l.contains("AUTH::")).toList());
    }
}
