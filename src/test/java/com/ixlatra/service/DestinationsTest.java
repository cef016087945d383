package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Destinations through the running service logged in to the authority stand-in: the stand-in's destination renamed and
 * given a capacity (the name in the social network, also after a restart), a folder archive made in an empty folder,
 * an archive of this device attached as a new folder archive and then attached again by its child guid (the stand-in
 * keeps the usage; an unknown one is refused, the device's own config kept), and the backup sets of the stand-in's
 * destination. After the restart the backup controller sets up and a backup to the stand-in's destination runs behind
 * the licence.
 */
@Timeout(180)
class DestinationsTest {

    @TempDir
    Path tmp;

    @Test
    void savesTheDestinationAndMakesAndAttachesFolderArchives() throws Exception {
        try (ServiceHarness service = new ServiceHarness(tmp, "setting.device_backupV3_enabled=true")) {
            service.startService();
            service.logIn();
            assertEquals("[{\"id\":\"1\",\"name\":\"Backup\"}]", service.request("/v1/BackupSets?destinationGuid=4200", null)[1]);

            final long start = System.nanoTime();
            final String[] saved = service.request("/v0/SaveDestination", "{\"guid\":4200,\"destination\":{\"name\":\"Office\"},"
                    + "\"config\":{\"guid\":{\"value\":4200},\"allocatedCapacity\":{\"value\":5000000000}}}");
            assertEquals("200", saved[0], saved[1]);
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10), "answered without waiting");
            service.waitUntil(() -> service.request("/v1/SocialNetwork", null)[1].contains("\"name\":\"Office\""), "the new name");
            assertTrue(service.request("/v1/SocialNetworkConfig", null)[1].contains("\"allocatedCapacity\":{\"value\":\"5000000000\""));

            final Path empty = Files.createDirectories(tmp.resolve("empty"));
            final JsonObject created = service.call("/v0/CreateFolderArchiveRequest", "{\"path\":\"" + empty + "\"}", service.loginToken);
            assertEquals("[]", created.get("errors").toString());
            assertTrue(created.has("guid"), created.toString());

            final String guid = service.call("/v1/ApplicationStatus", null, service.loginToken).get("guid").getAsString();
            final Path archive = Files.createDirectories(tmp.resolve("old/" + guid));
            Files.writeString(archive.resolve("cp.properties"), "guid=" + guid + "\n");
            final JsonObject attached = service.call("/v0/AttachArchiveRequest", "{\"archiveProperties\":{\"guid\":\"" + guid
                    + "\",\"location\":\"" + archive + "\"}}", service.loginToken);
            assertEquals("[]", attached.get("errors").toString());
            final String child = attached.get("childGuid").getAsString();
            service.waitUntil(() -> service.request("/v1/SocialNetwork", null)[1].contains("\"guid\":\"" + child + "\",\"parentGuid\":\"" + guid
                    + "\""), "the folder archive in the social network");
            final Path moved = Files.createDirectories(tmp.resolve("moved/" + guid));
            final String attach = "{\"childGuid\":%s,\"archiveProperties\":{\"guid\":\"" + guid + "\",\"location\":\"%s\"}}";
            assertEquals("[]", service.call("/v0/AttachArchiveRequest", attach.formatted(child, moved), service.loginToken).get("errors").toString());
            service.waitUntil(() -> service.request("/v1/SocialNetwork", null)[1].contains("\"sourceGuid\":\"" + guid + "\",\"targetGuid\":\"" + child
                    + "\""), "the usage of the folder archive in the social network");
            assertTrue(service.call("/v0/AttachArchiveRequest", attach.formatted(1234, Files.createDirectories(tmp.resolve("other/" + guid))),
                    service.loginToken).get("errors").toString().contains("INVALID_ARCHIVE"));
            assertTrue(service.request("/v1/SocialNetworkConfig", null)[1].contains("{\"guid\":{\"value\":\"" + guid + "\""),
                    "the device's own config kept");

            service.stopService();
            service.startService("com.renrilin.engine.v3.BackupRestoreTest$LicensedService");
            service.logIn();
            assertTrue(service.request("/v1/SocialNetwork", null)[1].contains("\"name\":\"Office\""));
            // With a folder archive (a version 1 archive) the backup controller sets up, and backs up behind the licence.
            assertFalse(service.log().contains("Problem setting up BackupController"));
            final Path src = Files.writeString(Files.createDirectories(tmp.resolve("src")).resolve("a.txt"), "a file\n").getParent();
            service.chooseBackupFolder(src);
            service.backUpUntil(() -> service.call("/v0/GetBackupStats", "{}", service.loginToken).getAsJsonObject("backupStats")
                    .get("sessionFilesCompleted").getAsInt() > 0, "a file");
        }
    }
}
