/*
 * Adapts a container WebSocket session to the INetworkChannel interface so outgoing UI messages
 * can be written to it. sendMessage filters each message by authorization: authorized messages are
 * wrapped as {"SimpleClassName": body} and sent as text; an unauthorized license update is
 * replaced by a freshly built application status message; anything else is dropped. The closed
 * flag, read and write times and rate counters serve the channel contract, while closing the
 * socket itself is done by WebSocketEventSession.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.CpsProperty;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.ui.message.IHttpNoAuthLegacyMessage;
import com.ixlatra.service.ui.message.IWebSocketEventMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.renrilin.core.CommandException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.network.sabre.ChannelCloseReason;
import com.renrilin.net.IOCounter;
import com.renrilin.service.IApiClientRuntime;
import com.renrilin.service.app.ApplicationStatusMessageBuildCmd;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.websocket.Session;

import java.io.IOException;
import java.util.concurrent.Future;

public class WebSocketEventNetworkChannel implements INetworkChannel {
    private static final Logger log = LoggerFactory.getLogger(WebSocketEventNetworkChannel.class, "WS:: ");

    private final Session wsEndpoint;
    private final IApiClientRuntime runtime;
    private final IOCounter ioCounter;
    /**
     * Set only by the close methods; it does not close the socket and is not what sendMessage
     * checks.
     */
    private boolean closed;
    private long lastReadTime;
    private long lastWriteTime;

    public WebSocketEventNetworkChannel(final Session wsEndpoint, final IApiClientRuntime runtime){
        this.ioCounter = new IOCounter();
        this.closed = false;
        // Both times start at construction and change only through their setters.
        this.lastReadTime = System.currentTimeMillis();
        this.lastWriteTime = System.currentTimeMillis();
        this.wsEndpoint = wsEndpoint;
        this.runtime = runtime;
    }

    /**
     * Returns null on every path, so callers get no Future to wait on.
     */
    public Future<Void> sendMessage(final IMessage message) throws MessageException{
        assert message instanceof IWebSocketEventMessage;
        final WebSocketEventSession session = (WebSocketEventSession) message.getSession();
        // Tests the closed state of the message's session, not this channel's own flag.
        if ( session.isClosed() ) {
            log.debug("Unable to send message, socket is closed. messageName={}", message.getClass().getSimpleName());
            return null;
        }
        boolean authorized = isMessageAuthorized(message);
        if ( authorized ) {
            sendMessage((IWebSocketEventMessage) message);
        } else if ( message instanceof UpdateLicenseMessage) {
            // Unauthenticated clients get the application status instead of the license update
            try {
                // The status message goes through the private overload directly, bypassing the
                // authorization check that blocked the license update.
                ApplicationStatusMessage authMsg = runtime.run(new ApplicationStatusMessageBuildCmd());
                sendMessage((IJsonMessage) authMsg);
            } catch (CommandException e) {
                String msg = String.format("Unable to build and send %s.", ApplicationStatusMessage.class.getSimpleName());
                log.warn(msg);
                // A failure to build the status message is rethrown unchecked, unlike send
                // failures, which are only logged.
                throw new DebugRuntimeException(msg, e);
            }
        } else {
            log.debug("Ignoring message, client is not authenticated. messageName={}", message.getClass().getSimpleName());
        }
        return null;
    }

    private boolean isMessageAuthorized(final IMessage message) {
        // Checks run in order: when the HttpServer DISABLED property is true every message passes,
        // then IHttpNoAuthLegacyMessage types pass for any session, and otherwise the session must
        // hold a token.
        boolean authDisabled = CpsProperty.HttpServer.DISABLED.getValue();
        if ( authDisabled ) {
            return true;
        }
        if ( message instanceof IHttpNoAuthLegacyMessage ) {
            return true;
        }
        final WebSocketEventSession session = (WebSocketEventSession)message.getSession();
        return session.isAuthenticated();
    }

    private void sendMessage(final IJsonMessage message) {
        final String msgJsonString = message.toJson();

        final JsonObject jsonObject = new JsonObject();
        // The message's own JSON must be an object or getAsJsonObject throws; an
        // ApplicationStatusMessage whose toJson gives {"a":1} is sent as
        // {"ApplicationStatusMessage":{"a":1}}, the shape the controller parses inbound.
        JsonElement jsonMessage = JsonParser.parseString(msgJsonString).getAsJsonObject();
        final String messageName = message.getClass().getSimpleName();
        jsonObject.add(messageName, jsonMessage);

        log.trace("Sending message: messageName={}", message.getClass().getSimpleName());

        try {
            // getBasicRemote sends synchronously; an IOException is logged at debug with its trace
            // and at warn with its text, and the message is lost.
            wsEndpoint.getBasicRemote().sendText(jsonObject.toString());
        } catch (final IOException e) {
            log.debug("Message failed to send, message={}", messageName, e);
            log.warn("Message failed to send, message={}, reason: {}", messageName, e.getMessage());
        }
    }

    public void close() {
        closed = true;
    }

    public boolean isActive() {
        return !closed;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(final long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public void setLastWriteTime(final long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    @Override
    public double getReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getRate();
    }

    @Override
    public double getAverageReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getAverageRate();
    }

    @Override
    public double getWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getRate();
    }

    @Override
    public double getAverageWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getAverageRate();
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean trySendMessage(final IMessage message) {
        // Non-blocking sends are not supported by this channel.
        throw new UnsupportedOperationException();
    }

    /**
     * The reason is ignored; this only sets the closed flag.
     */
    public void close(final ChannelCloseReason channelCloseReason) {
        close();
    }
}
