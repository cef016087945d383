package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the authority starts, through the stand-in's console on its website host: each push reaches the
 * device logged in to it and shows in the device's UI or log; a push to a device that isn't connected answers an
 * error. The stand-in grants no licence: the service runs as BackupRestoreTest starts it, with the licence that test
 * hands it, so the pushed restore runs behind the licence check.
 */
@Timeout(300)
class AuthorityPushesTest {

    @TempDir
    Path tmp;

    @Test
    void theConsolesPushesTakeEffectOnTheDevice() throws Exception {
        try (ServiceHarness service = new ServiceHarness(tmp, "setting.device_backupV3_enabled=true")) {
            service.startService("com.renrilin.engine.v3.BackupRestoreTest$LicensedService");
            service.logIn();
            final String guid = service.call("/v1/ApplicationStatus", null, service.loginToken).get("guid").getAsString();
            final String device = "{\"guid\":" + guid;
            assertEquals("404", service.console("command", "{\"guid\":1,\"command\":\"version\"}")[0]);

            // A tree to back up, which is pushed back into another folder at the end.
            final Path src = Files.createDirectories(tmp.resolve("src/sub")).getParent();
            final Path a = Files.writeString(src.resolve("sub/a.txt"), "pushed back\n");
            service.chooseBackupFolder(src);

            assertTrue(service.console("command", device + ",\"command\":\"guid\"}")[1].contains(guid), "the command result");
            assertTrue(service.console("roots", device + ",\"backupSetId\":1}")[1].contains("\"path\":\"/\""));
            assertTrue(service.console("children", device + ",\"backupSetId\":1,\"path\":\"" + src + "\"}")[1].contains(src.resolve("sub") + "\",\"directory\":true"));

            service.console("alert", device + ",\"message\":\"Pushed alert\"}");
            service.waitUntil(() -> service.request("/v0/AlertRequest", "{}")[1].contains("Pushed alert"), "the alert");
            service.console("rename", device + ",\"name\":\"Renamed authority\"}");
            service.waitUntil(() -> service.request("/v1/SocialNetwork", null)[1].contains("Renamed authority"), "the new name");
            service.console("settings", device + ",\"settings\":{\"device_pushed_setting\":\"pushed\"}}");
            service.waitUntil(() -> service.request("/v1/Setting/device_pushed_setting", null)[1].contains("pushed"), "the setting");
            service.console("config", device + ",\"config\":\"<config><serviceUI><showFullFilePath>true</showFullFilePath></serviceUI></config>\"}");
            service.waitUntil(() -> service.request("/v1/ServiceUIConfig", null)[1].contains("\"showFullFilePath\":{\"value\":true"), "the config");
            // A refused push (no config) changes nothing held: the device's own changes after the push, of the pushed
            // value and another, are stored without a conflict.
            assertEquals("400", service.console("config", device + ",\"cfg\":\"<config></config>\"}")[0]);
            final int logged = service.log().length();
            service.put("/v1/ServiceUIConfig", "{\"showFullFilePath\":{\"value\":false},\"locale\":{\"value\":\"it_IT\"}}");
            service.waitUntil(() -> service.log().substring(logged).contains("caller=syncConfigWithAuthority"), "the config sent");
            assertFalse(service.log().substring(logged).contains("conflicting=true"));
            assertTrue(service.request("/v1/ServiceUIConfig", null)[1].contains("\"value\":\"it_IT\""));
            service.console("userHome", device + ",\"path\":\"" + tmp.resolve("home2") + "\"}");
            service.waitUntil(() -> service.log().contains(" to " + tmp.resolve("home2")), "the user home");
            final int licences = service.log().split("License change:", -1).length;
            service.console("licence", device + "}");
            service.waitUntil(() -> service.log().split("License change:", -1).length > licences, "the licence");

            service.waitUntil(() -> service.log().contains(" backed up, "), "the backup");
            final String[] pushed = service.console("pushRestore", device + ",\"files\":[\"" + src + "\"],\"folder\":\"" + tmp.resolve("out") + "\"}");
            assertEquals("200", pushed[0], pushed[1]);
            // Queued, it runs at the device's next restore check, or at once when its user starts it.
            final String restoreId = JsonParser.parseString(pushed[1]).getAsJsonObject().get("restoreId").getAsString();
            assertEquals("200", service.request("/v0/ControlRestore", "{\"restoreId\":" + restoreId + ",\"action\":\"START\"}")[0]);
            final Path restored = tmp.resolve("out").resolve(a.toString().substring(1));
            service.waitUntil(() -> Files.exists(restored) && Files.readString(restored).equals("pushed back\n"), "the pushed restore");

            // The UI restarts on the way and a request in flight then is refused, so the log tells of the end.
            final int deauthorizations = service.deauthorizations();
            service.console("deauthorize", device + "}");
            service.waitUntil(() -> service.deauthorizations() > deauthorizations, "the deauthorization");
            assertFalse(service.call("/v1/ApplicationStatus", null, service.uiInfoToken).get("authorized").getAsBoolean());
        }
    }
}
