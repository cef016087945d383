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
 * Job 17 through the running service logged in to the authority stand-in: the stand-in's destination renamed and
 * given a capacity (the name in the social network, also after a restart), a folder archive made in an empty folder,
 * an archive of this device attached as a new folder archive, and the backup sets of the stand-in's destination.
 */
@Timeout(180)
class DestinationsTest {

    @TempDir
    Path tmp;

    @Test
    void savesTheDestinationAndMakesAndAttachesFolderArchives() throws Exception {
        try (ServiceHarness service = new ServiceHarness(tmp)) {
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

            service.stopService();
            service.startService();
            service.logIn();
            assertTrue(service.request("/v1/SocialNetwork", null)[1].contains("\"name\":\"Office\""));
        }
    }
}
