package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Test helper: the authority stand-in and the service, each started as its own process from the test's class path,
 * in a folder of the test's. The stand-in takes the project's stubs/authority.properties with a free port, its state
 * in the folder, free ports for its website host and HTTPS website host and the test's own lines (a later line of a
 * key wins); the service's default config names it.
 */
public final class ServiceHarness implements AutoCloseable {

    public static final String LOGIN = "{\"username\":\"user@example.com\",\"password\":\"stand-in-password\"}";

    public final Path tmp;
    /** The service's data folder. */
    public final Path data;
    public final int authorityPort;
    /** The ports of the stand-in's website host (its web.port, where its console is) and HTTPS website host (web.httpsPort). */
    public final int webPort, httpsPort;
    /** The service's UI, its .ui_info token, and the token of the last {@link #logIn()}. */
    public String ui, uiInfoToken, loginToken;
    private final Map<Process, Path> processes = new LinkedHashMap<>();
    private int started;
    private Process service;

    /** Starts the stand-in with the lines added to its config and waits for it to listen. */
    public ServiceHarness(Path tmp, String... authorityLines) throws Exception {
        this.tmp = tmp;
        this.data = Files.createDirectories(tmp.resolve("data/conf")).getParent();
        try (ServerSocket free = new ServerSocket(0); ServerSocket freeWeb = new ServerSocket(0); ServerSocket freeHttps = new ServerSocket(0)) {
            authorityPort = free.getLocalPort();
            webPort = freeWeb.getLocalPort();
            httpsPort = freeHttps.getLocalPort();
        }
        final Path config = Files.writeString(tmp.resolve("authority.properties"), Files.readString(Path.of("stubs/authority.properties"))
                + "\nport=" + authorityPort + "\nweb.port=" + webPort + "\nweb.httpsPort=" + httpsPort
                + "\nstate=" + tmp.resolve("authority/state.ser") + "\nlogs=" + tmp.resolve("authority/logs")
                + "\n" + String.join("\n", authorityLines) + "\n");
        start("com.renrilin.standin.authority.AuthorityStandIn", config.toString());
        waitUntil(() -> connects(authorityPort), "the authority stand-in to listen");
        Files.writeString(data.resolve("conf/default.service.xml"), "<config><servicePeer><authority class=\"com.ixlatra.common.AuthorityLocation\">"
                + "<address>127.0.0.1</address><port class=\"java.lang.Integer\">" + authorityPort + "</port></authority></servicePeer></config>");
    }

    /** Starts the service ({@link CPService}) with its identity in the data folder, and waits for its UI. */
    public void startService() throws Exception {
        startService(CPService.class.getName());
    }

    /** Starts the service through the main class (a test's own wrapper of {@link CPService}), as {@link #startService()}. */
    public void startService(String mainClass) throws Exception {
        final Path uiInfo = data.resolve(".ui_info");
        Files.deleteIfExists(uiInfo);
        service = start("-Dc42.common.data.folder=" + data, "-Duser.home=" + tmp.resolve("home"), "-Dc42.dev=true",
                "-Dc42.log.config=" + Path.of("conf/service.log.xml").toAbsolutePath(), mainClass);
        waitUntil(() -> Files.exists(uiInfo) && Files.readString(uiInfo).split(",").length >= 2, "the service to write .ui_info");
        final String[] info = Files.readString(uiInfo).trim().split(",");
        final int port = Integer.parseInt(info[0]) + 1;
        waitUntil(() -> connects(port), "the service's UI to listen");
        ui = "https://127.0.0.1:" + port;
        uiInfoToken = info[1];
    }

    /**
     * Writes the data folder's deploy.properties: the stand-in's HTTPS website host, its deployment token and the
     * fingerprint SSL_WHITELIST trusts, the stand-in's certificate's when none is given.
     */
    public void writeDeployProperties(String fingerprint) throws Exception {
        if (fingerprint == null) {
            try (InputStream in = Files.newInputStream(tmp.resolve("authority/web.crt"))) {
                fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded()));
            }
        }
        Files.writeString(data.resolve("deploy.properties"), "DEPLOYMENT_URL=https://127.0.0.1:" + httpsPort
                + "\nDEPLOYMENT_POLICY_TOKEN=stand-in-deployment-token\nSSL_WHITELIST=" + fingerprint + "\n");
    }

    /** Stops the service cleanly. */
    public void stopService() {
        processes.remove(service);
        stop(service);
    }

    /** Ends the authority stand-in, the first child started. */
    public void stopAuthority() {
        final Process authority = processes.keySet().iterator().next();
        processes.remove(authority);
        stop(authority);
    }

    /** Logs in through the UI with the stand-in's user; keeps the session's token. */
    public void logIn() throws Exception {
        loginToken = call("/v0/LoginRequest", LOGIN, uiInfoToken).get("httpToken").getAsString();
    }

    /** The status and body of a GET, or of a POST of the JSON, with the login's token. */
    public String[] request(String path, String json) throws Exception {
        return request(path, json, loginToken);
    }

    /** The status and body of a GET, or of a POST of the JSON, with the token. */
    public String[] request(String path, String json, String token) throws Exception {
        return request(new String[] { ui, token }, path, json);
    }

    /** The status and body of a PUT of the JSON, with the login's token. */
    public String[] put(String path, String json) throws Exception {
        return request(new String[] { ui, loginToken, "PUT" }, path, json);
    }

    /** The JSON answer to a GET, or to a POST of the JSON, with the token. */
    public JsonObject call(String path, String json, String token) throws Exception {
        return JsonParser.parseString(request(path, json, token)[1]).getAsJsonObject();
    }

    /** The status and body of the stand-in console's answer to the call (a POST of the JSON). */
    public String[] console(String call, String json) throws Exception {
        final HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort
                + "/console/" + call)).POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        return new String[] { String.valueOf(answer.statusCode()), answer.body() };
    }

    /** Chooses the folder as the paths of backup set 1. */
    public void chooseBackupFolder(Path folder) throws Exception {
        final JsonObject set = call("/v1/BackupSet/1", null, loginToken);
        set.getAsJsonObject("backupPaths").getAsJsonObject("pathSet").getAsJsonObject("value")
                .add("paths", JsonParser.parseString("[{\"path\":\"" + folder + "/\",\"directory\":true,\"selected\":true}]"));
        assertEquals("200", put("/v1/BackupSet/1", set.toString())[0]);
    }

    /** Starts backups, after a scan, until the check passes. */
    public void backUpUntil(Callable<Boolean> check, String what) throws Exception {
        request("/v0/Command", "{\"command\":\"engine.v3.scan\"}");
        for (int i = 0; !check.call(); i++) {
            assertTrue(i < 20, "Timed out waiting for the backup of " + what);
            request("/v0/Command", "{\"command\":\"backup.start\"}");
            Thread.sleep(3000);
        }
    }

    /** The service's log so far. */
    public String log() throws IOException {
        return Files.readString(data.resolve("log/service.log.0"), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** How many deauthorizations the service's log tells of as finished. */
    public int deauthorizations() throws IOException {
        return log().split("DEAUTHORIZE FINISHED", -1).length - 1;
    }

    public void waitUntil(Callable<Boolean> check, String what) throws Exception {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!check.call()) {
            for (Map.Entry<Process, Path> p : processes.entrySet()) {
                assertTrue(p.getKey().isAlive(), "A child ended while waiting for " + what + ":\n" + Files.readString(p.getValue()));
            }
            assertTrue(System.nanoTime() < end, "Timed out waiting for " + what);
            Thread.sleep(200);
        }
    }

    @Override
    public void close() {
        new ArrayList<>(processes.keySet()).reversed().forEach(ServiceHarness::stop);
    }

    private Process start(String... javaArgs) throws IOException {
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(List.of(javaArgs));
        final Path output = tmp.resolve("out" + started++);
        final Process p = new ProcessBuilder(command).directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        processes.put(p, output);
        return p;
    }

    private static void stop(Process p) {
        p.destroy();
        p.onExit().completeOnTimeout(null, 20, TimeUnit.SECONDS).join();
        p.destroyForcibly().onExit().completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
    }

    /** A port that is free on this machine now. */
    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Trusts the service's certificate, which is self-signed and names no address, for HTTPS and the websocket alike. */
    public static SSLContext trustAll() {
        try {
            final SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] { new X509ExtendedTrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public void checkClientTrusted(X509Certificate[] c, String a, Socket s) { }
                public void checkServerTrusted(X509Certificate[] c, String a, Socket s) { }
                public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) { }
                public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean connects(int port) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    /** The status and body of a GET, or of a POST (or the method after the token) of the JSON, to the service's self-signed HTTPS. */
    private static String[] request(String[] ui, String path, String json) throws Exception {
        final HttpsURLConnection c = (HttpsURLConnection) URI.create(ui[0] + path).toURL().openConnection();
        c.setSSLSocketFactory(trustAll().getSocketFactory());
        c.setHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("Authorization", "token " + ui[1]);
        if (json != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.setRequestMethod(ui.length > 2 ? ui[2] : "POST");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        final int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
        }
    }
}
