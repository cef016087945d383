// Stand-in for the UI websocket's inbound message types, written from their callers.
package com.ixlatra.service.ui.ws.message;

/**
 * Authenticates the websocket session with a UI token.
 */
public class LoginTokenRequestMessage implements IWebSocketEventMessage {

    private String token;

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "LoginTokenRequestMessage[token=" + (token == null ? "null" : "***") + "]";
    }
}
