package com.ixlatra.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPVersion;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start: the service started through its main as a user starts it, its data in a temp folder
 * (c42.common.data.folder), serves the UI over HTTPS on loopback to a device not yet authorized, and
 * stops cleanly on SIGTERM.
 */
class CPServiceStartTest {

    private record Reply(int code, JsonObject json) {
    }

    @Test
    void startsFromMainServesTheUiOnLoopbackAndStopsOnSigterm(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("data");
        // As root the identity goes to this fixed place, which no setting moves: removed afterwards
        // when this run made it.
        Path identity = Path.of("/var/lib/lorbetec/.identity");
        boolean hadIdentityFolder = Files.exists(identity.getParent());
        boolean hadIdentity = Files.exists(identity);
        Process service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dc42.common.data.folder=" + data, "-Duser.home=" + dir.resolve("home"),
                "-cp", System.getProperty("java.class.path"), LorbeTecService.class.getName())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        try {
            Path uiInfo = data.resolve(".ui_info");
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(40);
            // .ui_info can come before the certificate that the server then writes.
            while (!(Files.exists(uiInfo) && Files.readString(uiInfo).split(",").length == 4
                    && Files.exists(data.resolve("service.pem")))) {
                assertTrue(service.isAlive(), "the service ended before writing .ui_info");
                assertTrue(System.nanoTime() < deadline, "no .ui_info after 40 s");
                Thread.sleep(200);
            }
            // port - 1, token, address, validate certificate
            String[] info = Files.readString(uiInfo).trim().split(",");
            assertEquals("127.0.0.1", info[2]);
            assertFalse(info[1].isBlank());
            String base = "https://" + info[2] + ":" + (Integer.parseInt(info[0]) + 1);
            SSLContext ssl = trusting(data.resolve("service.pem"));

            Reply ping = null;
            while (ping == null) {
                try {
                    ping = call(ssl, info[2], base + "/v1/Ping", null);
                } catch (IOException notListeningYet) {
                    assertTrue(service.isAlive() && System.nanoTime() < deadline, "no answer to Ping");
                    Thread.sleep(200);
                }
            }
            assertEquals(200, ping.code());
            assertEquals(0, ping.json().getAsJsonArray("errors").size());

            Reply status = call(ssl, info[2], base + "/v1/ApplicationStatus", null);
            assertEquals(200, status.code());
            assertFalse(status.json().get("authorized").getAsBoolean());
            assertFalse(status.json().get("guid").getAsString().isBlank());

            // Not signed in: the status query needs a login token, and says so.
            Reply query = call(ssl, info[2], base + "/v0/StatusQuery", null);
            assertEquals(401, query.code());
            assertEquals("UNAUTHORIZED", firstErrorId(query.json()));

            Reply version = call(ssl, info[2], base + "/v0/Command", "{\"command\":\"version\"}");
            assertEquals(200, version.code());
            assertEquals(CPVersion.asString(), result(version.json()).getAsString());

            Reply help = call(ssl, info[2], base + "/v0/Command", "{\"command\":\"help\"}");
            assertEquals(200, help.code());
            String listed = result(help.json()).toString();
            assertTrue(listed.contains("\"name\":\"version\"") && listed.contains("\"name\":\"guid\""), listed);

            // A command that is not free of login is refused before it runs.
            Reply guid = call(ssl, info[2], base + "/v0/Command", "{\"command\":\"guid\"}");
            assertEquals(401, guid.code());

            service.destroy(); // SIGTERM
            assertTrue(service.waitFor(30, TimeUnit.SECONDS), "still running 30 s after SIGTERM");
            assertEquals(0, service.exitValue());
            String log = Files.readString(data.resolve("log/service.log.0"));
            assertTrue(log.contains("SHUTDOWN:: Finished cleanup"), "cleanup did not finish");
            assertTrue(log.contains("UDB:: STOPPED"), "the platform tier was not stopped");
        } finally {
            service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            if (!hadIdentity) {
                Files.deleteIfExists(identity);
                if (!hadIdentityFolder) {
                    identity.getParent().toFile().delete(); // only if nothing else is there now
                }
            }
        }
    }

    /** Trusts the certificate the service wrote beside .ui_info, as the UI does. */
    private static SSLContext trusting(Path pem) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (InputStream in = Files.newInputStream(pem)) {
            trust.setCertificateEntry("service", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }

    private static Reply call(SSLContext ssl, String address, String url, String body) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) URI.create(url).toURL().openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((host, session) -> host.equals(address)); // the certificate names no host
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Reply(code, JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject());
        }
    }

    private static JsonElement result(JsonObject commandReply) {
        return commandReply.getAsJsonArray("results").get(0).getAsJsonObject().get("result");
    }

    private static String firstErrorId(JsonObject reply) {
        return reply.getAsJsonArray("errors").get(0).getAsJsonObject().get("id").getAsString();
    }
}
