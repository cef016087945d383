// Authority server stand-in: single sign-on, with a plain stand-in for the identity provider on its website host.
package com.renrilin.standin.authority;

import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCSsoAuthInitiateRequestMessage;
import com.ixlatra.common.cpc.message.CPCSsoAuthInitiateResponseMessage;
import com.ixlatra.common.cpc.message.CPSSsoAuthFinalizeMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.login.LoginConfigurationMessages;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * With the config's user.sso=true the configured user signs in by SSO. A sign-on the agent starts gets a login URL of
 * its own on the website host, "&lt;website host&gt;/sso/&lt;id&gt;"; a GET of it plays the identity provider: it signs
 * the configured user in, with no password page, and pushes the agent that asked a fresh token, which one login of
 * that user may then bring in place of the password.
 */
final class SsoSignIn {

    private static final Logger log = LoggerFactory.getLogger(SsoSignIn.class);

    /** The website host's path of the login URLs. */
    static final String PATH = "/sso/";

    private final AuthorityConfig config;
    private final SecureRandom random = new SecureRandom();
    /** The connection of each sign-on started and not yet signed in, by the id its URL ends with. */
    private final Map<String, Storage.Sender> started = new ConcurrentHashMap<>();
    /** The user of each token pushed and not yet used. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    SsoSignIn(AuthorityConfig config) {
        this.config = config;
    }

    /** SSO for the configured user when the config says so, otherwise a local login. */
    LoginConfigurationMessages.LoginType loginType(String username) {
        return config.userSso && config.username.equalsIgnoreCase(username)
                ? LoginConfigurationMessages.LoginType.SSO : LoginConfigurationMessages.LoginType.LOCAL;
    }

    /** The login URL of a new sign-on on the website host; none (as without SSO) when the config has no SSO user. */
    CPCSsoAuthInitiateResponseMessage initiate(CPCSsoAuthInitiateRequestMessage request, String websiteHost, Storage.Sender sender) {
        if (!config.userSso) {
            return null;
        }
        final String id = newId();
        started.put(id, sender);
        final String url = websiteHost + PATH + id;
        log.info("SSO sign-on for {}: {}", request.getUsername(), url);
        return new CPCSsoAuthInitiateResponseMessage(url, List.of());
    }

    /** Whether a login brings a token in place of the password, which it does only with an SSO user. */
    boolean carriesToken(CPCLoginMessage login) {
        return config.userSso && login.getSsoAuthToken() != null && !login.getSsoAuthToken().isEmpty();
    }

    /** Uses up the login's token: true if it was pushed for the login's user. */
    boolean redeem(CPCLoginMessage login) {
        final String user = tokens.remove(login.getSsoAuthToken());
        return user != null && user.equalsIgnoreCase(login.getUsername());
    }

    /** The identity provider: a GET of a login URL signs the configured user in and pushes the token to the agent. */
    void signIn(HttpExchange exchange) throws IOException {
        final Storage.Sender sender = "GET".equals(exchange.getRequestMethod())
                ? started.remove(exchange.getRequestURI().getPath().substring(PATH.length())) : null;
        if (sender == null) {
            answer(exchange, 404, "No such sign-on");
            return;
        }
        final String token = newId();
        tokens.put(token, config.username);
        try {
            sender.send(new CPSSsoAuthFinalizeMessage(token, config.username, null, null));
        } catch (IOException e) {
            tokens.remove(token);
            log.info("SSO sign-on of {}: the agent is gone", config.username, e);
            answer(exchange, 502, "The agent that asked is gone");
            return;
        }
        log.info("SSO sign-on of {} done", config.username);
        answer(exchange, 200, "Signed in as " + config.username + "; go back to the app.");
    }

    private String newId() {
        final byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
