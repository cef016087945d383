package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6 through the UI: the service, started as its own process, logs in to the authority stand-in with the legacy
 * message /v0/LoginRequest (handshake, auth rules, login, then config, settings, licensed features, plans and
 * destinations). A wrong password gives the plain login failure, the right one a session token and an authorized
 * device, which stays authorized across a restart and then has its typed upgrade check (job 12) answered by the
 * stand-in.
 */
@Timeout(120)
class LoginTest {

    @TempDir
    Path tmp;
    private Path data;
    private final List<Process> processes = new ArrayList<>();
    private final Map<Process, Path> outputs = new HashMap<>();

    @Test
    void logsInWithTheRightPasswordOnlyAndStaysAuthorizedAfterARestart() throws Exception {
        data = tmp.resolve("data");
        // The stand-in's own config, on a free port and keeping its state here (a later line of a key wins).
        final int authorityPort;
        try (ServerSocket free = new ServerSocket(0)) {
            authorityPort = free.getLocalPort();
        }
        final Path authorityConfig = Files.writeString(tmp.resolve("authority.properties"), Files.readString(Path.of("stubs/authority.properties"))
                + "\nport=" + authorityPort + "\nstate=" + tmp.resolve("authority/state.ser") + "\nlogs=" + tmp.resolve("authority/logs") + "\n");
        final Properties authority = new Properties();
        try (Reader in = Files.newBufferedReader(authorityConfig)) {
            authority.load(in);
        }
        start("authority", "com.renrilin.standin.authority.AuthorityStandIn", authorityConfig.toString());
        waitUntil(() -> connects(authorityPort), "the authority stand-in to listen");

        // The service's own folders; its default config names the stand-in as its authority. c42.dev keeps the
        // identity file in the data folder rather than in /var/lib.
        Files.createDirectories(data.resolve("conf"));
        Files.createDirectories(tmp.resolve("home"));
        Files.writeString(data.resolve("conf/default.service.xml"), "<config><servicePeer><authority class=\"com.ixlatra.common.AuthorityLocation\">"
                + "<address>127.0.0.1</address><port class=\"java.lang.Integer\">" + authorityPort + "</port></authority></servicePeer></config>");
        String[] ui = startService();
        final String username = authority.getProperty("user.name");
        final String[] wrong = request(ui, "/v0/LoginRequest", "{\"username\":\"" + username + "\",\"password\":\"not-the-password\"}");
        assertEquals("400", wrong[0], wrong[1] + log());
        assertTrue(wrong[1].contains("{\"id\":\"FAILED\""), wrong[1]);
        assertTrue(request(ui, "/v1/ApplicationStatus", null)[1].contains("\"authorized\":false"));

        final String[] right = request(ui, "/v0/LoginRequest", "{\"username\":\"" + username + "\",\"password\":\"" + authority.getProperty("user.password") + "\"}");
        assertEquals("200", right[0], right[1] + log());
        assertTrue(right[1].contains("\"errors\":[]") && right[1].matches(".*\"httpToken\":\"[0-9a-f]+\".*"), right[1]);
        assertTrue(request(ui, "/v1/ApplicationStatus", null)[1].contains("\"authorized\":true"));

        // Restarted, the service reads its model back and signs in again with the login key it was issued.
        stop(processes.removeLast());
        ui = startService();
        final String[] status = request(ui, "/v1/ApplicationStatus", null);
        assertTrue(status[1].contains("\"authorized\":true") && status[1].contains(username), status[1] + log());

        // Signed in as it starts, with its login key, it takes an access token from the website host the stand-in named:
        // the typed upgrade check (job 12) is answered there, with no upgrade on offer.
        final String login = request(ui, "/v0/LoginRequest", "{\"username\":\"" + username + "\",\"password\":\"" + authority.getProperty("user.password") + "\"}")[1];
        final String[] session = { ui[0], login.replaceAll("(?s).*\"httpToken\":\"([0-9a-f]+)\".*", "$1") };
        waitUntil(() -> request(session, "/v0/Command", "{\"command\":\"upgrade check\"}")[1].contains("\\\"state\\\": \\\"CURRENT\\\""),
                "the upgrade check to be answered by the stand-in");
    }

    /** Starts the service and waits for its UI; gives the UI's address and token. */
    private String[] startService() throws Exception {
        final Path uiInfo = data.resolve(".ui_info");
        Files.deleteIfExists(uiInfo);
        start("service", "-Dc42.common.data.folder=" + data, "-Duser.home=" + tmp.resolve("home"), "-Dc42.dev=true",
                "-Dc42.log.config=" + Path.of("conf/service.log.xml").toAbsolutePath(), "com.ixlatra.service.CPService");
        waitUntil(() -> Files.exists(uiInfo) && Files.readString(uiInfo).split(",").length >= 2, "the service to write .ui_info");
        final String[] info = Files.readString(uiInfo).trim().split(",");
        final int port = Integer.parseInt(info[0]) + 1;
        waitUntil(() -> connects(port), "the service's UI to listen");
        return new String[] { "https://127.0.0.1:" + port, info[1] };
    }

    @AfterEach
    void stopAll() {
        processes.reversed().forEach(LoginTest::stop);
    }

    private static void stop(Process p) {
        p.destroy();
        p.onExit().completeOnTimeout(null, 20, TimeUnit.SECONDS).join();
        p.destroyForcibly().onExit().completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
    }

    private void start(String name, String... javaArgs) throws IOException {
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(List.of(javaArgs));
        final Path output = tmp.resolve(name + processes.size() + ".out");
        final Process p = new ProcessBuilder(command).directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        processes.add(p);
        outputs.put(p, output);
    }

    private void waitUntil(Callable<Boolean> check, String what) throws Exception {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);
        while (!check.call()) {
            for (Process p : processes) {
                if (!p.isAlive()) {
                    fail("A child ended while waiting for " + what + ":\n" + Files.readString(outputs.get(p)));
                }
            }
            assertTrue(System.nanoTime() < end, "Timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    static boolean connects(int port) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    /** The status and body of a GET, or of a POST of the JSON, to the service's self-signed HTTPS. */
    static String[] request(String[] ui, String path, String json) throws Exception {
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        final HttpsURLConnection c = (HttpsURLConnection) URI.create(ui[0] + path).toURL().openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("Authorization", "token " + ui[1]);
        if (json != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        final int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
        }
    }

    /** The service's log lines of its authorization, for a failure's message. */
    private String log() throws IOException {
        return "\n" + String.join("\n", Files.readAllLines(data.resolve("log/service.log.0")).stream().filter(l -> l.contains("AUTH::")).toList());
    }
}
