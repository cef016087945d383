package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replacing a device through the UI of a device logged in to the authority stand-in: the device asks
 * the authority to deauthorize it with the guid it takes over, and its next login hands that guid back; `guid new` goes
 * the same way. The identity stays in the test's data folder (c42.dev).
 */
@Timeout(180)
class ReplaceDeviceTest {

    /** Where the identity is kept machine-wide when the service runs as root without c42.dev. */
    private static final Path MACHINE_IDENTITY = Path.of("/var/lib/lorbetec/.identity");

    @TempDir
    Path tmp;

    @Test
    void theDeviceTakesTheGuidItReplacesAtItsNextLogin() throws Exception {
        final Object machineIdentity = modified(MACHINE_IDENTITY);
        try (ServiceHarness service = new ServiceHarness(tmp)) {
            service.startService();
            service.logIn();
            // A config value set under its first guid, which the device gets back when it replaces that guid again (at the end).
            final String first = service.call("/v1/ApplicationStatus", null, service.loginToken).get("guid").getAsString();
            assertEquals("200", service.put("/v1/ServiceUIConfig", "{\"showFullFilePath\":{\"value\":true}}")[0]);
            service.waitUntil(() -> service.log().contains("caller=syncConfigWithAuthority"), "the config to be stored");
            final String[] state = service.request("/v1/ReplaceDevice", null);
            assertEquals("200", state[0], state[1]);
            assertTrue(state[1].contains("\"inProgress\":false"), state[1]);

            int deauthorizations = service.deauthorizations();
            assertEquals("[]", service.call("/v0/ReplaceDeviceRequest", "{\"guid\":987654321}", service.loginToken).get("errors").toString());
            assertEquals("987654321", logInAgain(service, deauthorizations).get("guid").getAsString());
            assertTrue(service.call("/v0/AlertRequest", "{}", service.loginToken).toString().contains("ReassignIdentityDoneAlert"));

            // Restarted, it logs in by itself with that guid; then `guid new` goes through the authority in the same way.
            service.stopService();
            service.startService();
            service.waitUntil(() -> service.call("/v1/ApplicationStatus", null, service.uiInfoToken).get("authorized").getAsBoolean(), "the login");
            service.logIn();
            assertEquals("987654321", service.call("/v1/ApplicationStatus", null, service.loginToken).get("guid").getAsString());
            assertEquals("200", service.put("/v1/ServiceUIConfig", "{\"showFullFilePath\":{\"value\":false}}")[0]);
            deauthorizations = service.deauthorizations();
            final JsonObject command = service.call("/v0/Command", "{\"command\":\"guid new\"}", service.loginToken);
            assertEquals("Command forwarded to CPC.", command.getAsJsonArray("results").get(0).getAsJsonObject().get("result").getAsString());
            final String guid = logInAgain(service, deauthorizations).get("guid").getAsString();
            assertNotEquals("987654321", guid);
            assertTrue(service.log().contains("REASSIGN IDENTITY from 987654321 to " + guid + "."));
            assertTrue(Files.readString(service.data.resolve("identity.properties")).contains(guid));

            // A request without a guid leaves the device on its own guid.
            assertEquals(guid, replace(service, "{}").get("guid").getAsString());

            // Back on its first guid, its next login hands it the config it had there.
            assertEquals(first, replace(service, "{\"guid\":" + first + "}").get("guid").getAsString());
            service.logIn();
            assertTrue(service.request("/v1/ServiceUIConfig", null)[1].contains("\"showFullFilePath\":{\"value\":true"));
        }
        assertEquals(machineIdentity, modified(MACHINE_IDENTITY));
    }

    /** When the file was last changed, or null when there is none. */
    private static Object modified(Path file) throws Exception {
        return Files.exists(file) ? Files.getLastModifiedTime(file) : null;
    }

    /**
     * Waits for a deauthorization after the ones counted (the UI restarts on the way and a request in flight then is
     * lost, so the log tells of the end); logs in again and answers the application status.
     */
    private static JsonObject logInAgain(ServiceHarness service, int deauthorizations) throws Exception {
        service.waitUntil(() -> service.deauthorizations() > deauthorizations, "the deauthorization to end");
        assertFalse(service.call("/v1/ApplicationStatus", null, service.uiInfoToken).get("authorized").getAsBoolean());
        service.logIn();
        return service.call("/v1/ApplicationStatus", null, service.loginToken);
    }

    /**
     * Logs in (the login that took a replaced guid leaves the device logged out at the authority), asks to replace the
     * device and logs in again.
     */
    private static JsonObject replace(ServiceHarness service, String request) throws Exception {
        service.logIn();
        final int deauthorizations = service.deauthorizations();
        service.waitUntil(() -> service.call("/v0/ReplaceDeviceRequest", request, service.loginToken).getAsJsonArray("errors").isEmpty(),
                "the replace request");
        return logInAgain(service, deauthorizations);
    }
}
