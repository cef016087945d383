package com.renrilin.engine.v3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.ServiceHarness;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.auth.permission.Permissions;
import com.renrilin.backup.manifest.Version;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.network.nio.NioNetworkChannel;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backup and restore through the UI: the service (its own process, signed in to the authority stand-in, which also
 * plays the storage destination) backs up a file tree, restores it byte for byte to another folder, lists a file's
 * versions, finds a file by a search pattern, in its next backup sends only the file that changed, and after a file
 * is deleted browses, searches and restores the tree without it (or with deleted files, or from before the deletion,
 * with it). The authority
 * grants no licence: the service's process is started through {@link LicensedService}, the test's own call that hands
 * the service a licence.
 */
@Timeout(180)
class BackupRestoreTest {

    @TempDir
    Path tmp;
    /** The harness of the running test, whose UI {@link #call} asks. */
    private ServiceHarness harness;

    @Test
    void backsUpRestoresListsVersionsFindsAndSendsOnlyChanges() throws Exception {
        try (ServiceHarness service = new ServiceHarness(tmp, "setting.device_backupV3_enabled=true")) {
            service.startService(LicensedService.class.getName());
            service.logIn();
            harness = service;
            final String guid = json(call("/v1/ApplicationStatus", null)).get("guid").getAsString();

            // The tree to back up, chosen as the paths of the backup set.
            final Path src = Files.createDirectories(tmp.resolve("src/sub")).getParent();
            final byte[] random = new byte[300_000];
            new Random(42).nextBytes(random);
            final Path a = Files.writeString(src.resolve("a.txt"), "first file\n");
            final Path b = Files.write(src.resolve("sub/b.bin"), random);
            final Path c = Files.writeString(src.resolve("sub/c.txt"), "third file\n");
            service.chooseBackupFolder(src);
            final String destination = "4200";
            final String query = "{\"sourceId\":" + guid + ",\"targetId\":" + destination + ",\"backupSetId\":1";
            final long planUid = 1000001;
            final Callable<Integer> versionsOfC = () -> versions(query, planUid, c);
            service.waitUntil(() -> versionsOfC.call() == 1, "the backup of the tree");

            // Restored to another folder, under the files' own paths.
            final Path out = Files.createDirectories(tmp.resolve("out"));
            final BiFunction<Path, Long, String> addRestore = (to, time) -> "{\"sourceId\":" + guid + ",\"targetId\":" + destination + ",\"userId\":2"
                    + ",\"numFilesToRestore\":0,\"overwrite\":true,\"useOsUids\":true,\"restorePath\":\"" + to
                    + "\",\"files\":{\"" + src + "\":{\"backupSetId\":1,\"timestamp\":" + time + ",\"isFolder\":true,\"selected\":true}}}";
            final String restoreId = json(call("/v1/AddRestore", addRestore.apply(out, System.currentTimeMillis()))).get("restoreId").getAsString();
            final Path restored = out.resolve(src.toString().substring(1));
            // The UI's list of restore jobs (RestoreJobsRequest) shows the job done, with the tree's bytes counted.
            final Callable<JsonArray> jobs = () -> json(call("/v0/RestoreJobsRequest", "{}")).getAsJsonArray("jobs");
            service.waitUntil(() -> jobs.call().get(0).getAsJsonObject().get("completed").getAsBoolean(), "the restore");
            final JsonObject job = jobs.call().get(0).getAsJsonObject();
            assertEquals(restoreId, job.get("restoreId").getAsString());
            assertEquals(Files.size(a) + random.length + Files.size(c), job.get("numBytesRestored").getAsLong());
            assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(restored.resolve("a.txt")));
            assertArrayEquals(random, Files.readAllBytes(restored.resolve("sub/b.bin")));
            assertArrayEquals(Files.readAllBytes(c), Files.readAllBytes(restored.resolve("sub/c.txt")));
            // Removing the job (ControlRestore) drops it from the list.
            call("/v0/ControlRestore", "{\"restoreId\":" + restoreId + ",\"action\":\"REMOVE\"}");
            assertEquals(0, jobs.call().size());

            // A search's results are pushed to the UI's websocket.
            final StringBuffer events = new StringBuffer();
            final WebSocket ws = HttpClient.newBuilder().sslContext(ServiceHarness.trustAll()).build().newWebSocketBuilder()
                    .buildAsync(URI.create(service.ui.replace("https", "wss") + "/v0/wsevent"), new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket socket, CharSequence text, boolean last) {
                            events.append(text);
                            return WebSocket.Listener.super.onText(socket, text, last);
                        }
                    }).get(10, TimeUnit.SECONDS);
            ws.sendText("{\"LoginTokenRequestMessage\":{\"token\":\"" + service.loginToken + "\"}}", true).get(10, TimeUnit.SECONDS);
            final String search = "{\"backupQueryData\":" + query + ",\"includeDeleted\":%s},\"searchRegex\":\"%s\",\"searchFullPath\":false,"
                    + "\"privateKey\":\"" + Base64.getEncoder().encodeToString(new byte[32]) + "\"}";
            call("/v0/SearchFileVersions", search.formatted(false, "c.t?t"));
            service.waitUntil(() -> events.toString().contains(c.toString()), "the search's results");

            // After a scan, the backup started now sends the changed file only.
            Files.writeString(c, "third file, changed\n");
            service.backUpUntil(() -> versionsOfC.call() == 2, "the change");
            assertEquals(1, versions(query, planUid, a));
            assertEquals(1, versions(query, planUid, b));

            // A deleted file, once backed up, is browsed only with deleted files, marked deleted, and not counted in the
            // folder's contents; restore leaves it out now and brings it back from a time before the deletion.
            final byte[] aBytes = Files.readAllBytes(a);
            final long beforeDeletion = System.currentTimeMillis();
            Files.delete(a);
            service.backUpUntil(() -> versions(query, planUid, a) == 2, "the deletion");
            // Search finds it only with deleted files.
            events.setLength(0);
            call("/v0/SearchFileVersions", search.formatted(false, "a.txt"));
            service.waitUntil(() -> events.toString().contains("\"done\":true"), "the search's results");
            assertFalse(events.toString().contains(a.toString()));
            call("/v0/SearchFileVersions", search.formatted(true, "a.txt"));
            service.waitUntil(() -> events.toString().contains(a.toString()), "the search's results with deleted files");
            final String key = json(call("/v0/RestorePrivateKeyRequest", "{\"sourceGuids\":[" + guid + "]}"))
                    .getAsJsonArray("securityKeyInfoList").get(0).getAsJsonObject().get("dataKey").getAsString();
            final Function<Boolean, List<Version>> versionsOfA = includeDeleted -> assertDoesNotThrow(() -> json(call("/v0/GetChildrenFileVersions",
                    "{\"backupQueryData\":" + query + ",\"fileId\":{\"id\":\"" + id(planUid, src) + "\"},\"includeDeleted\":" + includeDeleted
                    + "},\"dataKey\":\"" + key + "\"}")).getAsJsonObject("set").getAsJsonArray("fileVersions").asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(v -> v.getAsJsonObject("backupFile").get("sourcePath").getAsString().equals(a.toString()))
                    .map(v -> new RestJsonBuilder().create().fromJson(v.get("version"), Version.class)).toList());
            assertEquals(0, versionsOfA.apply(false).size());
            assertTrue(versionsOfA.apply(true).getLast().isDeleted());
            assertEquals(2, json(call("/v0/GetFileContents", "{\"backupQueryData\":" + query + ",\"fileId\":{\"id\":\"" + id(planUid, src) + "\"}}}"))
                    .getAsJsonObject("contents").get("numFiles").getAsInt());
            final Path now = Files.createDirectories(tmp.resolve("now"));
            final Path before = Files.createDirectories(tmp.resolve("before"));
            call("/v1/AddRestore", addRestore.apply(now, System.currentTimeMillis()));
            call("/v1/AddRestore", addRestore.apply(before, beforeDeletion));
            service.waitUntil(() -> jobs.call().asList().stream().filter(j -> j.getAsJsonObject().get("completed").getAsBoolean()).count() == 2, "the restores");
            final String tree = src.toString().substring(1);
            assertTrue(Files.notExists(now.resolve(tree).resolve("a.txt")));
            assertArrayEquals(Files.readAllBytes(c), Files.readAllBytes(now.resolve(tree).resolve("sub/c.txt")));
            assertArrayEquals(aBytes, Files.readAllBytes(before.resolve(tree).resolve("a.txt")));
        }
    }

    /**
     * The stand-in's file names a second storage server, which holds the plan's destination. The service signs
     * in there with its login key, backs up there (the authority no longer plays the storage, but signs in the backup
     * client for it) and restores from there with the same bytes, by itself and as the console pushes it; a sign-in
     * there with a login key the stand-in did not issue is refused, the connection closed.
     */
    @Test
    void backsUpToAndRestoresFromASecondStorageServer() throws Exception {
        final int storagePort = ServiceHarness.freePort();
        try (ServiceHarness service = new ServiceHarness(tmp, "setting.device_backupV3_enabled=true", "storage.guid=4300", "destination.guid=4300",
                "storage.port=" + storagePort)) {
            service.startService(LicensedService.class.getName());
            service.logIn();
            // On a first login the device may sign in to the storage server before it stored its login key (README, Known
            // limits): after a restart it signs in with it. A request there before the sign-in waits for no answer.
            service.stopService();
            final int logged = service.log().length();
            service.startService(LicensedService.class.getName());
            // Its backup client for the authority signs in there too, so the authority's connection stays.
            service.waitUntil(() -> service.log().substring(logged).contains("-4300 = Backup ready!")
                    && service.log().substring(logged).contains("-4200 = Backup ready!"), "the sign-ins to the storage server and the authority");
            service.logIn();
            harness = service;
            final String guid = json(call("/v1/ApplicationStatus", null)).get("guid").getAsString();
            final Path src = Files.createDirectories(tmp.resolve("src"));
            final byte[] random = new byte[100_000];
            new Random(7).nextBytes(random);
            final Path file = Files.write(src.resolve("b.bin"), random);
            service.chooseBackupFolder(src);
            final String query = "{\"sourceId\":" + guid + ",\"targetId\":4300,\"backupSetId\":1";
            service.waitUntil(() -> versions(query, 1000001, file) == 1, "the backup to the storage server");

            final Path out = Files.createDirectories(tmp.resolve("out"));
            call("/v1/AddRestore", "{\"sourceId\":" + guid + ",\"targetId\":4300,\"userId\":2,\"numFilesToRestore\":0,\"overwrite\":true,"
                    + "\"useOsUids\":true,\"restorePath\":\"" + out + "\",\"files\":{\"" + src + "\":{\"backupSetId\":1,\"timestamp\":"
                    + System.currentTimeMillis() + ",\"isFolder\":true,\"selected\":true}}}");
            final Path restored = out.resolve(file.toString().substring(1));
            service.waitUntil(() -> Files.exists(restored) && Arrays.equals(random, Files.readAllBytes(restored)), "the restore from the storage server");
            // The console's push restore names the storage server, which holds the backup.
            final String pushed = service.console("pushRestore", "{\"guid\":" + guid + ",\"files\":[\"" + src + "\"],\"folder\":\"" + out + "/pushed\"}")[1];
            call("/v0/ControlRestore", "{\"restoreId\":" + json(pushed).get("restoreId") + ",\"action\":\"START\"}");
            final Path pushedBack = out.resolve("pushed").resolve(file.toString().substring(1));
            service.waitUntil(() -> Files.exists(pushedBack) && Arrays.equals(random, Files.readAllBytes(pushedBack)), "the pushed restore");

            // The device's storage sign-in with a login key the stand-in did not issue: the connection is closed, unanswered.
            try (Socket storage = new Socket("127.0.0.1", storagePort)) {
                storage.setSoTimeout(10_000);
                for (Message m : List.of(HandshakeMessage.IdentifierMessage.newBuilder().setLocation(CoreStructure.PeerLocation.newBuilder()
                        .setGuid(Long.parseLong(guid))).build(), HandshakeMessage.StorageLoginRequest.newBuilder().setAuthorityClusterGuid(4200)
                        .setLoginKey(ByteString.copyFrom(random, 0, 32)).build())) {
                    storage.getOutputStream().write(NioNetworkChannel.encode(ProtoFactory.wrapMessage(m)).array());
                }
                final String answers = new String(storage.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                assertTrue(answers.contains("IdentifierResponseMessage") && !answers.contains("StorageLoginResponse"), answers);
            }
        }
    }

    /** How many versions of the file the destination lists. */
    private int versions(String query, long planUid, Path file) throws Exception {
        return json(call("/v0/GetAllVersions", "{\"backupQueryData\":" + query + ",\"fileId\":{\"id\":\"" + id(planUid, file) + "\"}}}"))
                .getAsJsonObject("versionSet").getAsJsonArray("versions").size();
    }

    private static String id(long planUid, Path file) {
        return Base64.getEncoder().encodeToString(FileId.getFileId(PlanUid.of(planUid), file.toString()).array());
    }

    /**
     * The service, started as the program starts it, with the licence this test hands it once it signed in and set up its
     * backup layer.
     */
    public static final class LicensedService {
        public static void main(String[] args) throws Exception {
            Thread.ofPlatform().daemon().start(() -> {
                while (!Thread.interrupted()) {
                    try {
                        final CPService app = DependencyInjectionBridge.getDependency(CPService.class);
                        if (app.isBackupSetup() && app.getModel().isAuthorized() && !app.getModel().getLicense().isAuthorized(Permissions.Cpd.RESTORE)) {
                            app.changeLicense(new CPLicense(List.of(Permissions.Backup.BACKUP, Permissions.Backup.HOSTED, Permissions.Cpd.RESTORE)));
                        }
                        Thread.sleep(200);
                    } catch (Exception e) { // not started or not signed in yet
                    }
                }
            });
            CPService.main(args);
        }
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** The body of a GET, or of a POST of the JSON, to the service's UI with the login's token; a status of 400 or more fails. */
    private String call(String path, String json) throws Exception {
        final String[] answer = harness.request(path, json);
        assertTrue(Integer.parseInt(answer[0]) < 400, path + ": " + answer[0] + " " + answer[1]);
        return answer[1];
    }
}
