package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * Typed commands through the running service: posted to /v0/Command on a device logged in to the authority
 * stand-in (both started as LoginTest starts them, and reached with its helpers), the commands whose result rests on
 * the authorized state. The stand-in's own config (stubs/authority.properties) lets the user pause backups;
 * deauthorize runs next to last, and last the stand-in ends.
 */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {

    @TempDir
    static Path tmp;
    private static ServiceHarness service;

    @BeforeAll
    static void startAndLogIn() throws Exception {
        service = new ServiceHarness(tmp);
        service.startService();
        service.logIn();
    }

    @AfterAll
    static void stopAll() {
        service.close();
    }

    @Test @Order(1)
    void adminCommandsNeedTheLoginAndActOnTheAuthorizedDevice() throws Exception {
        assertEquals("[{\"id\":\"UNAUTHORIZED\",\"params\":[]}]", call("/v0/Command", "{\"command\":\"guid\"}", service.uiInfoToken).get("errors").toString());
        assertEquals(call("/v1/ApplicationStatus", null, service.loginToken).get("guid").getAsString(), run("guid").get("result").getAsString());
        final String connections = run("connections").get("result").getAsString();
        assertTrue(connections.startsWith("4200/") && connections.contains("CONNECTED->Peer"), connections);

        // Only an allowed property is set; showstats sets the stats loggers, to TRACE when no level is given.
        final String name = "cpc.service.peer.backupTargetReconnectOnNetworkInterfaceChangesThrottleInMinutes";
        assertFalse(run("property.set " + name + " 7").has("error"));
        assertEquals("7", run("property.show " + name).getAsJsonObject("result").get(name).getAsString());
        assertEquals("BLOCKED_PROPERTY", run("property.set c42.other 7").get("error").getAsString());
        run("showstats");
        assertEquals("com.renrilin.backup.save.BackupStats TRACE", run("log com.renrilin.backup.save.BackupStats").get("result").getAsString());

        // A data key encrypted with a password shows as itself with that password only.
        final String key = run("datakey create").get("result").getAsString().split("  ")[1];
        final String secure = run("datakey create " + key + " pw").get("result").getAsString().split("  ")[1];
        assertTrue(run("datakey show " + secure + " pw").get("result").getAsString().endsWith("  " + key));
        assertEquals("INVALID_PASSWORD", run("datakey show " + secure + " other").get("error").getAsString());

        // The authorized tier writes a new maximum heap into the launch options, in a form the JVM takes.
        assertEquals("1024m", run("java mx 1024").get("result").getAsString());
        final Path jvmArgs = tmp.resolve("data/conf/jvm_args");
        waitUntil(() -> Files.exists(jvmArgs) && Files.readString(jvmArgs).contains("-Xmx1024m"), "jvm_args to name the heap");
        assertEquals("768m", run("java mx 768MB").get("result").getAsString());
        waitUntil(() -> Files.readAllLines(jvmArgs).contains("-Xmx768m"), "jvm_args to name the heap as the JVM takes it");
    }

    @Test @Order(2)
    void getlogsServerCopiesTheZippedLogsToTheAuthorityWithoutALogin() throws Exception {
        final JsonObject result = call("/v0/Command", "{\"command\":\"getlogs server\"}", service.uiInfoToken).getAsJsonArray("results").get(0).getAsJsonObject();
        final Path zip = Path.of(result.get("result").getAsString().split("\n")[1]);
        final Path copy = tmp.resolve("authority/logs/" + run("guid").get("result").getAsString()).resolve(zip.getFileName());
        waitUntil(() -> Files.exists(copy) && Files.size(copy) == Files.size(zip), "the stand-in to receive the logs");
        assertArrayEquals(Files.readAllBytes(zip), Files.readAllBytes(copy));
    }

    @Test @Order(3)
    void backupsPauseAndResumeAllByPlanAndByDestination() throws Exception {
        paused("backup.pause 30", TimeUnit.MINUTES.toMillis(29));
        paused("backup.resume", -1);
        paused("backup.pause.plan 1000001", 0);
        paused("backup.resume.plan 1000001", -1);
        paused("backup.pause.destination 4200", 0);
        paused("backup.start", -1);
    }

    @Test @Order(4)
    void deauthorizeGoesThroughTheAuthorityAndTheDeviceCanLogInAgain() throws Exception {
        assertEquals("Command forwarded to CPC.", run("deauthorize").get("result").getAsString());
        // The UI restarts on the way and a request in flight then is lost, so the log tells of the end.
        waitUntil(() -> service.deauthorizations() > 0, "the deauthorization to end");
        assertFalse(call("/v1/ApplicationStatus", null, service.uiInfoToken).get("authorized").getAsBoolean());
        assertTrue(call("/v0/LoginRequest", ServiceHarness.LOGIN, service.uiInfoToken).has("httpToken"));
        assertTrue(call("/v1/ApplicationStatus", null, service.uiInfoToken).get("authorized").getAsBoolean());
    }

    @Test @Order(5)
    void fileIdMapSendTellsOfALogUploadThatFindsNoAuthority() throws Exception {
        service.stopService();
        service.startService(ShortAuthorityWait.class.getName());
        waitUntil(() -> call("/v1/ApplicationStatus", null, service.uiInfoToken).get("authorized").getAsBoolean(), "the login");
        service.logIn();
        service.stopAuthority();
        waitUntil(() -> run("connections").get("result").getAsString().contains("DISCONNECTED"), "the authority's connection to drop");
        final JsonObject result = run("engine.v3.fileidmap.send");
        assertEquals("CPC_UNAVAILABLE", result.get("error").getAsString());
        assertNotEquals("All files successfully sent.", result.get("result").getAsString());
    }

    /** The service, waiting two seconds (not 30, longer than a request may take) for the authority to connect. */
    public static final class ShortAuthorityWait {
        public static void main(String[] args) throws Exception {
            System.setProperty("cpc.connect.time.for.client.integration.test", "2000");
            CPService.main(args);
        }
    }

    /** Runs the command; then backups are paused for more than the milliseconds, or not paused when they are negative. */
    private static void paused(String command, long millis) throws Exception {
        final long now = System.currentTimeMillis();
        run(command);
        final long resume = call("/v0/GetBackupStats", "{}", service.loginToken).getAsJsonObject("backupStats").getAsJsonObject("fileTodoStats")
                .getAsJsonObject("1").get("resumeTime").getAsLong();
        assertTrue(millis < 0 ? resume <= 0 : resume > now + millis, command + " gives resumeTime " + resume);
    }

    /** The result of one command, run with the login's token. */
    private static JsonObject run(String command) throws Exception {
        final JsonObject response = call("/v0/Command", "{\"command\":\"" + command + "\"}", service.loginToken);
        assertEquals("[]", response.get("errors").toString(), command);
        return response.getAsJsonArray("results").get(0).getAsJsonObject();
    }

    private static void waitUntil(Callable<Boolean> check, String what) throws Exception {
        service.waitUntil(check, what);
    }

    /** The JSON answer to a GET, or to a POST of the JSON, with the token. */
    private static JsonObject call(String path, String json, String token) throws Exception {
        return service.call(path, json, token);
    }
}
