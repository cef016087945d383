package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the authority starts (job 23), through the stand-in's console on its website host: each push reaches the
 * device logged in to it and shows in the device's UI or log; a push to a device that isn't connected answers an
 * error. The stand-in grants no licence: the service runs as BackupRestoreTest starts it, with the licence that test
 * hands it, so the pushed restore runs behind the licence check.
 */
@Timeout(300)
class AuthorityPushesTest {

    @TempDir
    Path tmp;
    private final HttpClient http = HttpClient.newHttpClient();
    private String console;

    @Test
    void theConsolesPushesTakeEffectOnTheDevice() throws Exception {
        final int webPort = ServiceHarness.freePort();
        console = "http://127.0.0.1:" + webPort + "/console/";
        try (ServiceHarness service = new ServiceHarness(tmp, "web.port=" + webPort, "setting.device_backupV3_enabled=true")) {
            service.startService("com.renrilin.engine.v3.BackupRestoreTest$LicensedService");
            service.logIn();
            final String guid = service.call("/v1/ApplicationStatus", null, service.loginToken).get("guid").getAsString();
            final String device = "{\"guid\":" + guid;
            assertEquals("404", push("command", "{\"guid\":1,\"command\":\"version\"}")[0]);

            // A tree to back up, which is pushed back into another folder at the end.
            final Path src = Files.createDirectories(tmp.resolve("src/sub")).getParent();
            final Path a = Files.writeString(src.resolve("sub/a.txt"), "pushed back\n");
            final JsonObject set = service.call("/v1/BackupSet/1", null, service.loginToken);
            set.getAsJsonObject("backupPaths").getAsJsonObject("pathSet").getAsJsonObject("value")
                    .add("paths", JsonParser.parseString("[{\"path\":\"" + src + "/\",\"directory\":true,\"selected\":true}]"));
            assertEquals("200", service.put("/v1/BackupSet/1", set.toString())[0]);

            assertTrue(push("command", device + ",\"command\":\"guid\"}")[1].contains(guid), "the command result");
            assertTrue(push("roots", device + ",\"backupSetId\":1}")[1].contains("\"path\":\"/\""));
            assertTrue(push("children", device + ",\"backupSetId\":1,\"path\":\"" + src + "\"}")[1].contains(src.resolve("sub") + "\",\"directory\":true"));

            push("alert", device + ",\"message\":\"Pushed alert\"}");
            service.waitUntil(() -> service.request("/v0/AlertRequest", "{}")[1].contains("Pushed alert"), "the alert");
            push("rename", device + ",\"name\":\"Renamed authority\"}");
            service.waitUntil(() -> service.request("/v1/SocialNetwork", null)[1].contains("Renamed authority"), "the new name");
            push("settings", device + ",\"settings\":{\"device_pushed_setting\":\"pushed\"}}");
            service.waitUntil(() -> service.request("/v1/Setting/device_pushed_setting", null)[1].contains("pushed"), "the setting");
            push("config", device + ",\"config\":\"<config><serviceUI><showFullFilePath>true</showFullFilePath></serviceUI></config>\"}");
            service.waitUntil(() -> service.request("/v1/ServiceUIConfig", null)[1].contains("\"showFullFilePath\":{\"value\":true"), "the config");
            push("userHome", device + ",\"path\":\"" + tmp.resolve("home2") + "\"}");
            service.waitUntil(() -> service.log().contains(" to " + tmp.resolve("home2")), "the user home");
            final int licences = service.log().split("License change:", -1).length;
            push("licence", device + "}");
            service.waitUntil(() -> service.log().split("License change:", -1).length > licences, "the licence");

            service.waitUntil(() -> service.log().contains(" backed up, "), "the backup");
            final String[] pushed = push("pushRestore", device + ",\"files\":[\"" + src + "\"],\"folder\":\"" + tmp.resolve("out") + "\"}");
            assertEquals("200", pushed[0], pushed[1]);
            // Queued, it runs at the device's next restore check, or at once when its user starts it.
            final String restoreId = JsonParser.parseString(pushed[1]).getAsJsonObject().get("restoreId").getAsString();
            assertEquals("200", service.request("/v0/ControlRestore", "{\"restoreId\":" + restoreId + ",\"action\":\"START\"}")[0]);
            final Path restored = tmp.resolve("out").resolve(a.toString().substring(1));
            service.waitUntil(() -> Files.exists(restored) && Files.readString(restored).equals("pushed back\n"), "the pushed restore");

            push("deauthorize", device + "}");
            service.waitUntil(() -> !service.call("/v1/ApplicationStatus", null, service.uiInfoToken).get("authorized").getAsBoolean(), "the deauthorization");
        }
    }

    /** The status and body of the console's answer to the call. */
    private String[] push(String call, String json) throws Exception {
        final HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(console + call)).POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
        return new String[] { String.valueOf(answer.statusCode()), answer.body() };
    }
}
