// Authority server stand-in: its website host, the REST API the agent calls over HTTP and HTTPS.
package com.renrilin.standin.authority;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Listens on loopback at the config's web.port (0 or none: a free port) and is named to the agent at login as its
 * website host, "http://&lt;loopback&gt;:&lt;port&gt;"; it serves the same over HTTPS at web.httpsPort with its
 * {@link WebCertificate}, whose fingerprint it logs, and on both the deployment package ({@link DeploymentPackages})
 * and the customization template ({@link CustomizationTemplates}).
 * POST /api/v3/oauth/token gives a device an access token when its Basic credentials "agent-&lt;guid&gt;:&lt;base64
 * login key&gt;" carry the login key last issued to it; PUT /api/v3/agent/checkUpgrade, with a token it gave (signed with a key kept beside its state file, web.key, so tokens
 * outlast a restart of the stand-in), answers no upgrade unless the config names one (upgrade.version, upgrade.url
 * and upgrade.digest, the patch's digest in base64). GET /sso/&lt;id&gt; is the identity provider of {@link SsoSignIn}.
 */
final class WebAnswers {

    private static final Logger log = LoggerFactory.getLogger(WebAnswers.class);

    private static final long TOKEN_SECONDS = 24L * 60 * 60;
    private static final long CHECK_MINUTES = 6L * 60;

    private final AuthorityState state;
    private final Properties config = new Properties();
    final HttpServer server;
    private final HttpsServer https;
    private final Mac signer;

    WebAnswers(Path configFile, AuthorityState state, SsoSignIn sso) throws IOException {
        this.state = state;
        try (Reader in = Files.newBufferedReader(configFile)) {
            config.load(in);
        }
        final Path keyFile = Path.of(config.getProperty("state")).toAbsolutePath().resolveSibling("web.key");
        if (!Files.exists(keyFile)) {
            final byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.createDirectories(keyFile.getParent());
            Files.write(keyFile, key);
        }
        try {
            signer = Mac.getInstance("HmacSHA256");
            signer.init(new SecretKeySpec(Files.readAllBytes(keyFile), "HmacSHA256"));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(config.getProperty("web.port", "0").trim())), 0);
        final WebCertificate certificate = new WebCertificate(Path.of(config.getProperty("state")));
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(config.getProperty("web.httpsPort", "0").trim())), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(certificate.sslContext()));
        final DeploymentPackages deployments = new DeploymentPackages(config, certificate.publicKeyBase64());
        final CustomizationTemplates templates = new CustomizationTemplates(config, e -> bearerGuid(e) != null);
        for (HttpServer listener : List.of(server, https)) {
            listener.createContext("/api/v3/oauth/token", this::token);
            listener.createContext("/api/v3/agent/checkUpgrade", this::checkUpgrade);
            listener.createContext("/api/v3/deploymentPackage/", deployments::answer);
            listener.createContext(CustomizationTemplates.PRE_LOGIN_PATH, templates::preLogin);
            listener.createContext(CustomizationTemplates.PATH, templates::details);
            listener.createContext(SsoSignIn.PATH, sso::signIn);
            listener.start();
        }
        log.info("Authority stand-in website host {} and {}, its certificate's SHA-256 fingerprint {}", websiteHost(), httpsHost(),
                certificate.fingerprint());
    }

    /** The address the agent's REST requests start with. */
    String websiteHost() {
        return "http://" + AuthorityStandIn.HOST + ":" + server.getAddress().getPort();
    }

    /** The same host over HTTPS, as a device's deploy.properties names it (DEPLOYMENT_URL). */
    String httpsHost() {
        return "https://" + AuthorityStandIn.HOST + ":" + https.getAddress().getPort();
    }

    private void token(HttpExchange exchange) throws IOException {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        String credentials = "";
        try {
            if (header != null && header.startsWith("Basic ")) {
                credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException ignored) {
        }
        final int colon = credentials.indexOf(':');
        if (!"POST".equals(exchange.getRequestMethod()) || !credentials.startsWith("agent-") || colon < 0) {
            answer(exchange, 401, null);
            return;
        }
        final long guid;
        try {
            guid = Long.parseLong(credentials.substring("agent-".length(), colon));
        } catch (NumberFormatException e) {
            answer(exchange, 401, null);
            return;
        }
        final IArchiveKey issued;
        synchronized (state) {
            issued = state.device(guid).loginKey;
        }
        if (issued == null || !Base64.getEncoder().encodeToString(issued.getRawKey()).equals(credentials.substring(colon + 1))) {
            log.info("Access token refused to {}", guid);
            answer(exchange, 401, null);
            return;
        }
        final String token = token(guid);
        final JsonObject body = new JsonObject();
        body.addProperty("access_token", token);
        body.addProperty("token_type", "bearer");
        body.addProperty("expires_in", TOKEN_SECONDS);
        answer(exchange, 200, body);
    }

    /** The guid whose access token the request carries as its bearer token, null when it carries none that was given. */
    private String bearerGuid(HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        final String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        final String guid = token.substring(0, Math.max(token.indexOf('.'), 0));
        return guid.matches("-?[0-9]{1,18}") && token.equals(token(Long.parseLong(guid))) ? guid : null;
    }

    private void checkUpgrade(HttpExchange exchange) throws IOException {
        final String guid = bearerGuid(exchange);
        if (!"PUT".equals(exchange.getRequestMethod()) || guid == null) {
            answer(exchange, 401, null);
            return;
        }
        exchange.getRequestBody().readAllBytes();
        final JsonObject data = new JsonObject();
        data.addProperty("frequencyInMinutes", CHECK_MINUTES);
        final String version = config.getProperty("upgrade.version");
        if (version == null || version.isBlank()) {
            data.addProperty("state", "CURRENT");
            data.addProperty("reason", "No upgrade is offered");
        } else {
            data.addProperty("state", "UPGRADE");
            final JsonObject v = new JsonObject();
            v.addProperty("id", Long.parseLong(version.trim()));
            data.add("version", v);
            data.addProperty("url", config.getProperty("upgrade.url"));
            data.addProperty("digest", config.getProperty("upgrade.digest"));
        }
        log.info("Upgrade check of {}: {}", guid, data.get("state").getAsString());
        final JsonObject body = new JsonObject();
        body.add("data", data);
        answer(exchange, 200, body);
    }

    /** The device's access token: its guid, signed. */
    private String token(long guid) {
        synchronized (signer) {
            return guid + "." + HexFormat.of().formatHex(signer.doFinal(Long.toString(guid).getBytes(StandardCharsets.UTF_8)));
        }
    }

    static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        final byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
