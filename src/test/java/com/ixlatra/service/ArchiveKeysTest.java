package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * The archive key screens on a device logged in to the authority stand-in, whose login answer says the secure
 * data key needs an update: a key file is imported as the key it holds; the archive password and its question are
 * changed, reset and created, each answered as soon as the authority stored the keys, and the data key opens with the
 * new password only; at last the imported key becomes the custom key.
 */
@Timeout(120)
class ArchiveKeysTest {

    @TempDir
    Path tmp;
    private ServiceHarness service;
    private String guid;

    @Test
    void keyChangesReachTheServiceAtOnce() throws Exception {
        try (ServiceHarness harness = new ServiceHarness(tmp, "secureDataKey.updateRequired=true")) {
            service = harness;
            service.startService();
            service.logIn();
            guid = service.call("/v1/ApplicationStatus", null, service.loginToken).get("guid").getAsString();
            final byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            final String key = Base64.getEncoder().encodeToString(raw);
            final Path file = Files.writeString(tmp.resolve("key"), key + "\n");
            assertEquals(key, service.call("/v1/DataKey", "{\"importFile\":\"" + file + "\"}", service.loginToken).get("dataKey").getAsString());

            switched("{\"type\":\"PrivatePassword\",\"dataPassword\":\"password-1\",\"dataQuestion\":\"q1\",\"dataAnswer\":\"a1\"}");
            answered("/v0/ChangeArchivePasswordRequest", "{\"currentPassword\":\"password-1\",\"newPassword\":\"password-2\"}");
            opens("password-2", "password-1");
            answered("/v0/ChangeArchiveQuestionRequest", "{\"currentPassword\":\"password-2\",\"question\":\"q2\",\"answer\":\"a2\"}");
            assertEquals("q2", service.call("/v1/DataKey", null, service.loginToken).get("question").getAsString());
            answered("/v0/ResetArchivePasswordRequest", "{\"currentAnswer\":\"a2\",\"newPassword\":\"password-3\"}");
            opens("password-3", "password-2");
            answered("/v0/CreateArchivePasswordRequest", "{\"password\":\"password-4\",\"question\":\"q4\",\"answer\":\"a4\"}");
            opens("password-4", "password-3");

            switched("{\"type\":\"CustomKey\",\"privateKey\":\"" + key + "\"}");
            final String status = service.request("/v0/StatusQuery", "{\"appCode\":\"CPD\",\"userHome\":\"" + tmp + "\",\"desktopFolder\":\"" + tmp + "\"}")[1];
            assertTrue(status.contains("\"securityKeyType\":\"CustomKey\""), status);
            assertEquals(key, service.call("/v1/DataKey", null, service.loginToken).get("dataKey").getAsString());
        }
    }

    /** Posts the message, which is answered without errors well before the service's 30 s wait for the authority. */
    private void answered(String path, String json) throws Exception {
        final long start = System.nanoTime();
        final String[] answer = service.request(path, json);
        assertEquals("200 {\"errors\":[]}", answer[0] + " " + answer[1].replaceAll("\"messageId\":\"\\w+\",", ""), path);
        assertTrue(System.nanoTime() - start < 10_000_000_000L, path + " took too long");
    }

    /**
     * Switches the key type. The switch is answered first; the service's own reauthorization follows, and a change made
     * before it ends would be answered as soon as it does.
     */
    private void switched(String json) throws Exception {
        final int authorizations = authorizations();
        answered("/v0/SecurityKeyTypeRequest", json);
        service.waitUntil(() -> authorizations() > authorizations, "the switch's authorization");
    }

    private int authorizations() throws Exception {
        return service.log().split("\\*\\*\\* END \\*\\*\\*", -1).length - 1;
    }

    /** The data key opens with the new archive password and not with the old. */
    private void opens(String password, String old) throws Exception {
        assertEquals("200", service.request("/v1/PrivatePasswordDataKey", "{\"deviceGuid\":" + guid + ",\"privatePassword\":\"" + password + "\"}")[0]);
        assertEquals("400", service.request("/v1/PrivatePasswordDataKey", "{\"deviceGuid\":" + guid + ",\"privatePassword\":\"" + old + "\"}")[0]);
    }
}
