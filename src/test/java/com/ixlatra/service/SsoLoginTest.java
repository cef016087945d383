package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.HttpRequest;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSO login through the UI: with the stand-in's user signing in by SSO, the login configuration says sso, the sign-on
 * answers the stand-in's login URL, opening it pushes the token to the event websocket, and a login with the token
 * authorizes the device once; the token again, or one never pushed, is refused.
 */
@Timeout(120)
class SsoLoginTest {

    @TempDir
    Path tmp;

    @Test
    void signsInOnceWithTheTokenTheIdentityProviderPushes() throws Exception {
        try (ServiceHarness service = new ServiceHarness(tmp, "user.sso=true")) {
            service.startService();
            final String none = service.uiInfoToken;
            assertTrue(service.request("/v1/LoginConfiguration?serverAddress=127.0.0.1:" + service.authorityPort
                    + "&username=user@example.com", null, none)[1].contains("\"loginType\":\"sso\""));
            final BlockingQueue<String> events = events(service.ui);
            final JsonObject initiate = service.call("/v0/SsoAuthInitiateRequest", "{\"serverAddress\":\"127.0.0.1:" + service.authorityPort
                    + "\",\"username\":\"user@example.com\"}", none);
            final HttpClient browser = HttpClient.newHttpClient();
            assertEquals(200, browser.send(HttpRequest.newBuilder(URI.create(initiate.get("ssoLoginUrl").getAsString())).build(),
                    BodyHandlers.discarding()).statusCode(), initiate.toString());
            final String event = events.poll(20, TimeUnit.SECONDS);
            assertTrue(event != null && event.contains("\"username\":\"user@example.com\""), event);
            final String token = JsonParser.parseString(event).getAsJsonObject().getAsJsonObject("SsoAuthFinalizeMessage").get("authToken").getAsString();

            final String login = "{\"username\":\"user@example.com\",\"password\":\"any\",\"ssoAuthToken\":\"%s\"}";
            assertEquals("400", service.request("/v0/LoginRequest", login.formatted("made-up"), none)[0]);
            assertEquals("200", service.request("/v0/LoginRequest", login.formatted(token), none)[0]);
            assertTrue(service.request("/v1/ApplicationStatus", null, none)[1].contains("\"authorized\":true"));
            assertEquals("400", service.request("/v0/LoginRequest", login.formatted(token), none)[0]);
        }
    }

    /** The SsoAuthFinalizeMessage frames of a new event websocket of the UI (not logged in). */
    private static BlockingQueue<String> events(String ui) throws Exception {
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        HttpClient.newBuilder().sslContext(ServiceHarness.trustAll()).build().newWebSocketBuilder().buildAsync(URI.create(ui.replace("https:", "wss:") + "/v0/wsevent"),
                new WebSocket.Listener() {
                    private final StringBuilder text = new StringBuilder();
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence part, boolean last) {
                        text.append(part);
                        if (last) { // only the sign-on's result, of all the events the socket hears
                            if (text.indexOf("{\"SsoAuthFinalizeMessage\"") == 0) {
                                frames.add(text.toString());
                            }
                            text.setLength(0);
                        }
                        socket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        return frames;
    }
}
