/*
 * Parses text frames from the UI WebSocket and acts on them: each frame must be a JSON object with
 * exactly one field, whose key names a message class and whose value is that message's body.
 * dispatchMessage decodes through getMessageFromJson and getMessageClass, then handles login token
 * requests by checking the token with the HTTP token authorizer and marking the session
 * authenticated, and only logs keep-alives. Failures are logged rather than thrown, so a bad frame
 * does not propagate to the caller.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.AuthTokenStore;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.ws.message.IWebSocketEventMessage;
import com.ixlatra.service.ui.ws.message.KeepAliveMessage;
import com.ixlatra.service.ui.ws.message.LoginTokenRequestMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Map;
import java.util.Set;

public class WebSocketEventController {
    private static final Logger log = LoggerFactory.getLogger(WebSocketEventController.class, "WS:: ");
    private final Gson gson;
    private final HttpTokenAuthorizer tokenAuthorizer;

    public WebSocketEventController(final UIController ui) {
        this.tokenAuthorizer = ui.getHttpTokenAuthorizer();
        gson = new RestJsonBuilder().create();
    }

    /**
     * Any exception, including a ClassCastException when the named class is not an
     * IWebSocketEventMessage, is caught and logged below, and the session is left as it was.
     */
    public void dispatchMessage(final String json, final WebSocketEventSession wsSession) {
        try {
            final IWebSocketEventMessage message = getMessageFromJson(json);
            if (message instanceof LoginTokenRequestMessage) {
                handleMessage((LoginTokenRequestMessage) message, wsSession);
            } else if ( message instanceof KeepAliveMessage ) {
                log.debug("Received keep alive message", wsSession.toShortString());
            } else {
                throw new UnknownMessageException("No handler for message={}", message);
            }
        } catch (final InvalidMessageException ime) {
            log.error("Invalid message", ime);
        } catch (final UnknownMessageException ume) {
            log.error("Unknown message type", ume);
        } catch (final Exception e) {
            log.error("Unexpected error while handling message", e);
        }
    }

    // Expects a JSON object with a single field whose key is the simple class name of the message.
    private IWebSocketEventMessage getMessageFromJson(final String json) throws InvalidMessageException, UnknownMessageException {
        final JsonElement jsonElement;
        try {
            jsonElement = JsonParser.parseString(json);
        } catch (final JsonSyntaxException jse) {
            throw new InvalidMessageException("Request message contained invalid JSON", jse);
        }

        final IWebSocketEventMessage message;
        JsonObject jsonObject = null;
        if ( jsonElement instanceof JsonObject ) {
            jsonObject = (JsonObject)jsonElement;
            final Set<Map.Entry<String,JsonElement>> fields = jsonObject.entrySet();
            // A frame like {"A":{},"B":{}} has two fields and is rejected; an empty object {} has
            // zero and is rejected too.
            if ( fields.size() != 1 ) {
                throw new InvalidMessageException("Invalid message: expecting only one param but contained {}", fields.size());
            }
            final Map.Entry<String,JsonElement> messageEntry = fields.iterator().next();
            final String messageName = messageEntry.getKey();
            try {
                final Class<?> messageClass = getMessageClass(messageName);
                final JsonElement messageBody = messageEntry.getValue();
                // Example: {"KeepAliveMessage":{}} resolves KeepAliveMessage in the message
                // package and Gson builds it from the empty body {}.
                message = (IWebSocketEventMessage) gson.fromJson(messageBody, messageClass);
                return message;
            } catch (ClassNotFoundException e) {
                throw new UnknownMessageException("Unknown message type, messageName={}", messageName, e);
            }
        } else {
            throw new InvalidMessageException("Request message was invalid");
        }
    }

    @VisibleForTesting
    void handleMessage(final LoginTokenRequestMessage request, final WebSocketEventSession session) {
        log.info("Handling request={}", request);
        final String token = request.getToken();
        final boolean validToken = tokenAuthorizer.isTokenValid(token);
        // An invalid token is ignored without a reply, so the session keeps whatever
        // authentication it already had.
        if ( validToken ) {
            session.setAuthenticated(new AuthTokenStore.AuthToken(token));
        }
    }

    private static Class<?> getMessageClass(final String name) throws ClassNotFoundException {
        // The key is appended to the package name of LoginTokenRequestMessage, so
        // "KeepAliveMessage" becomes com.ixlatra.service.ui.ws.message.KeepAliveMessage; a missing
        // class throws ClassNotFoundException, reported as an unknown message.
        final String msg = LoginTokenRequestMessage.class.getPackage().getName()+"."+name;
        return Class.forName(msg);
    }

}
