/*
 * Represents one UI WebSocket connection as an HttpSession whose authentication state is a single
 * auth token. setAuthenticated stores the token and registers this session with the
 * HttpTokenAuthorizer as a removal listener, so when the token is removed onRemoved clears it
 * again; deauthenticate undoes both steps. close ends the parent session, closes the container
 * socket if still open and deauthenticates. Instances come only from the Builder, which requires a
 * network channel.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.ui.http.AuthTokenStore;
import com.ixlatra.service.ui.http.HttpSession;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.message.IWebSocketEventMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.SessionImpl;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.telemetry.MessageSendingTelemeter;
import com.google.common.base.Preconditions;

import jakarta.websocket.Session;

import java.io.IOException;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class WebSocketEventSession extends HttpSession implements AuthTokenStore.IAuthTokenRemovedListener {
    private static final Logger log = LoggerFactory.getLogger(WebSocketEventSession.class, "WS:: ");

    private final Session session;
    private final HttpTokenAuthorizer tokenAuthorizer;
    /**
     * Null means unauthenticated; isAuthenticated only tests for null.
     */
    private final AtomicReference<AuthTokenStore.AuthToken> authToken = new AtomicReference<>();

    private WebSocketEventSession(final WebSocketEventSession.Builder builder) {
        super(new SessionImpl.Builder()
                    .setMessageSendingTelemeter(MessageSendingTelemeter.noOpTelemeter())
                    .setNetworkChannel(builder.networkChannel)
        );
        // remoteUISession is an inherited field of the parent session.
        this.remoteUISession = builder.remoteUISession;
        this.session = builder.session;
        this.tokenAuthorizer = builder.tokenAuthorizer;
    }

    @Override
    public void close(final String reason) {
        // The socket is closed only if still open, so a connection the peer already closed is not
        // closed again; the token is released in either case.
        super.close(reason);

        if (session.isOpen()) {
            try {
                session.close();
            } catch (IOException e) {
                log.debugWithTraceStack("Failed closing websocket session.", e);
            }
        }
        deauthenticate();
    }

    public void setAuthenticated(final AuthTokenStore.AuthToken token) {
        authToken.set(token);
        // Registering ties this session to the token: removing the token elsewhere calls onRemoved
        // and logs this session out.
        tokenAuthorizer.registerAuthTokenRemovedListener(token, this);
        log.debug("Session authenticated", this::toShortString);
    }

    public boolean isAuthenticated() {
        return authToken.get() != null;
    }

    @Override
    public void onRemoved() {
        deauthenticate();
    }

    @Override
    public Class<?> getMessageTypeKey() {
        return IWebSocketEventMessage.class;
    }

    private void deauthenticate() {
        AuthTokenStore.AuthToken token = authToken.get();
        if (token != null) {
            log.debug("Session deauthenticated", this::toShortString);
            // The listener is unregistered before the reference is cleared, and a session with no
            // token skips both, so a second call does nothing.
            tokenAuthorizer.unregisterAuthTokenRemovedListener(token);
            authToken.set(null);
        }
    }

    protected static class Builder {

        private boolean remoteUISession;
        private INetworkChannel networkChannel;
        private Session session;
        private HttpTokenAuthorizer tokenAuthorizer;

        public Builder setSession(final Session session) {
            this.session = session;
            return this;
        }

        public Builder setTokenAuthorizer(final HttpTokenAuthorizer tokenAuthorizer) {
            this.tokenAuthorizer = tokenAuthorizer;
            return this;
        }

        public Builder setRemoteUISession(final boolean remoteUISession) {
            this.remoteUISession = remoteUISession;
            return this;
        }

        public Builder setNetworkChannel(final INetworkChannel networkChannel) {
            this.networkChannel = networkChannel;
            return this;
        }

        private void validate() {
            // Only the channel is required; the socket session and token authorizer are not
            // checked.
            Preconditions.checkNotNull(networkChannel);
        }

        public WebSocketEventSession build() {
            validate();
            return new WebSocketEventSession(this);
        }
    }

    @Override
    public String toString() {
        // Identifies the session by the container session's hash code; the idle timeout prints as
        // HH:mm:ss.SSS, so 90000 ms shows as 00:01:30.000.
        return new StringJoiner(", ", WebSocketEventSession.class.getSimpleName() + "@" + session.hashCode() + "[", "]")
                .add("open=" + session.isOpen())
                .add("idleTimeout=" + DurationFormatUtils.formatDurationHMS(session.getMaxIdleTimeout()))
                .add("protocolVersion=" + session.getProtocolVersion())
                .add("secure=" + session.isSecure())
                .toString();
    }

    public String toShortString() {
        // Short form used in log lines, carrying only the hash code and open state.
        return new StringJoiner(", ", WebSocketEventSession.class.getSimpleName() + "@" + session.hashCode() + "[", "]")
                .add("open=" + session.isOpen())
                .toString();
    }
}
