package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UI session and deauthorizing, the service and the authority stand-in child processes: a login's
 * token authorizes the UI until the device is deauthorized, /v1/AuthToken skips the login screen only with auto-login and
 * a known token, and the event websocket pushes login-only events to a socket logged in with a token and the application
 * status in their place to one that is not.
 */
@Timeout(120)
class UiSessionTest {

    @TempDir Path tmp;
    private final List<Process> processes = new ArrayList<>();
    private HttpClient client;
    private String ui;

    @Test
    void aLoggedInUiUsesItsTokenHearsPushedEventsAndDeauthorizes() throws Exception {
        final int authorityPort = ServiceHarness.freePort();
        final Path authorityConfig = Files.writeString(tmp.resolve("authority.properties"), Files.readString(Path.of("stubs/authority.properties"))
                + "\nport=" + authorityPort + "\nstate=" + tmp.resolve("authority/state.ser") + "\nlogs=" + tmp.resolve("authority/logs") + "\n");
        start("com.renrilin.standin.authority.AuthorityStandIn", authorityConfig.toString());
        waitUntil(() -> connects(authorityPort));
        final Path data = tmp.resolve("data");
        Files.createDirectories(data.resolve("conf"));
        // The stand-in is the authority; the peer port (the UI's is one above) is a free one rather than the shared default.
        Files.writeString(data.resolve("conf/default.service.xml"), "<config><servicePeer><authority><address>127.0.0.1</address><port>" + authorityPort
                + "</port></authority></servicePeer><location>0.0.0.0:" + ServiceHarness.freePort() + "</location></config>");
        start("-Dc42.common.data.folder=" + data, "-Duser.home=" + tmp.resolve("home"), "-Dc42.dev=true",
                "-Dc42.log.config=" + Path.of("conf/service.log.xml").toAbsolutePath(), "com.ixlatra.service.CPService");
        final Path uiInfo = data.resolve(".ui_info");
        waitUntil(() -> Files.readString(uiInfo).split(",").length >= 2);
        final String[] info = Files.readString(uiInfo).trim().split(","); // the UI's port - 1, its token, ...
        ui = "127.0.0.1:" + (Integer.parseInt(info[0]) + 1);
        waitUntil(() -> connects(Integer.parseInt(info[0]) + 1));
        client = HttpClient.newBuilder().sslContext(ServiceHarness.trustAll()).version(HttpClient.Version.HTTP_1_1).build();

        // The token a login returns authorizes the UI, the .ui_info one does not.
        final String token = httpToken(send("POST", "/v0/LoginRequest", ServiceHarness.LOGIN, null));
        assertEquals(401, send("GET", "/v1/ServiceUIConfig", null, info[1]).statusCode());
        assertEquals(200, send("GET", "/v1/ServiceUIConfig", null, token).statusCode());
        assertEquals("{\"valid\":false}", send("POST", "/v1/AuthToken", "{\"token\":\"" + token + "\"}", null).body(), "auto-login is off");
        // With auto-login on (which signs the UI out), a login's token skips the login screen, a token never issued does not.
        assertEquals(200, send("PUT", "/v1/ServiceUIConfig", "{\"autoLogin\":{\"value\":true}}", token).statusCode());
        final String autoLoginToken = httpToken(send("POST", "/v0/LoginRequest", ServiceHarness.LOGIN, null));
        assertEquals("{\"valid\":true}", send("POST", "/v1/AuthToken", "{\"token\":\"" + autoLoginToken + "\"}", null).body());
        assertEquals("{\"valid\":false}", send("POST", "/v1/AuthToken", "{\"token\":\"0123abcd\"}", null).body());

        final String status = send("POST", "/v0/StatusQuery", "{\"appCode\":\"CPD\",\"userHome\":\"" + tmp.resolve("home") + "\",\"desktopFolder\":\""
                + tmp.resolve("home/Desktop") + "\"}", autoLoginToken).body();
        assertTrue(status.contains("\"username\":\"user@example.com\"") && status.contains("\"authenticated\":true"), status);
        assertTrue(send("GET", "/v1/ApplicationStatus", null, autoLoginToken).body().contains("\"authorized\":true"));

        // One socket logs in with the token, one with a token never issued.
        final BlockingQueue<String> loggedIn = socket("{\"LoginTokenRequestMessage\":{\"token\":\"" + autoLoginToken + "\"}}");
        final BlockingQueue<String> notLoggedIn = socket("{\"LoginTokenRequestMessage\":{\"token\":\"0123abcd\"}}");
        // Removing an alert pushes the alert list, to logged-in sockets only (again until the socket's login is handled).
        waitUntil(() -> send("POST", "/v0/AlertRemove", "{\"value\":\"NoSuchAlert\"}", autoLoginToken).statusCode() == 200
                && until(loggedIn, "AlertListMessage", "", 500) != null);

        // Deauthorizing goes through the authority, which tells the device it is deauthorized.
        assertTrue(send("POST", "/v0/Command", "{\"command\":\"deauthorize\"}", autoLoginToken).body().contains("forwarded"));
        assertNotNull(until(loggedIn, "UpdateLicenseMessage", "\"authenticated\":false", 20_000), "no licence update pushed to the logged-in socket");
        final List<String> seen = until(notLoggedIn, "ApplicationStatusMessage", "\"authorized\":false", 20_000);
        assertFalse(seen == null || seen.stream().anyMatch(m -> m.startsWith("{\"AlertListMessage\"") || m.startsWith("{\"UpdateLicenseMessage\"")), String.valueOf(seen));
        // The UI comes back (it restarts) without the tokens issued before, for a device not authorized.
        waitUntil(() -> send("GET", "/v1/ServiceUIConfig", null, autoLoginToken).statusCode() == 401);
        assertTrue(send("GET", "/v1/ApplicationStatus", null, null).body().contains("\"authorized\":false"));
    }

    @AfterEach
    void stopAll() {
        for (Process p : processes.reversed()) {
            p.destroy();
            p.onExit().completeOnTimeout(null, 20, TimeUnit.SECONDS).join();
            p.destroyForcibly().onExit().completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
        }
    }

    private HttpResponse<String> send(String method, String path, String json, String token) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://" + ui + path)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json").method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json));
        return client.send(token == null ? request.build() : request.header("Authorization", "token " + token).build(), BodyHandlers.ofString());
    }

    private static String httpToken(HttpResponse<String> login) {
        assertEquals(200, login.statusCode(), login.body());
        return login.body().replaceFirst(".*\"httpToken\":\"([0-9a-f]+)\".*", "$1");
    }

    /** Opens the event websocket and sends its login; gives the frames it receives. */
    private BlockingQueue<String> socket(String login) throws Exception {
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        client.newWebSocketBuilder().buildAsync(URI.create("wss://" + ui + "/v0/wsevent"), new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence part, boolean last) {
                text.append(part);
                if (last) {
                    frames.add(text.toString());
                    text.setLength(0);
                }
                socket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS).sendText(login, true).get(10, TimeUnit.SECONDS);
        return frames;
    }

    /** The frames received up to one of the named message that holds the text; null if none comes in time. */
    private static List<String> until(BlockingQueue<String> frames, String name, String text, long millis) throws InterruptedException {
        final List<String> seen = new ArrayList<>();
        final long end = System.currentTimeMillis() + millis;
        for (String f; (f = frames.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;) {
            seen.add(f);
            if (f.startsWith("{\"" + name + "\"") && f.contains(text)) {
                return seen;
            }
        }
        return null;
    }

    private void start(String... javaArgs) throws IOException {
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(List.of(javaArgs));
        processes.add(new ProcessBuilder(command).directory(tmp.toFile()).redirectErrorStream(true)
                .redirectOutput(tmp.resolve("out" + processes.size() + ".txt").toFile()).start());
    }

    private void waitUntil(Callable<Boolean> check) throws Exception {
        for (final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);; Thread.sleep(200)) {
            try {
                if (check.call()) {
                    return;
                }
            } catch (IOException notListening) { // yet, or while the UI restarts
            }
            assertTrue(processes.stream().allMatch(Process::isAlive) && System.nanoTime() < end, "timed out, or a child process ended");
        }
    }

    private static boolean connects(int port) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        }
    }

}
