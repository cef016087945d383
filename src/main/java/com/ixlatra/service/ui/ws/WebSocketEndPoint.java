/*
 * Serves the /v0/wsevent WebSocket path: each opened connection is wrapped in a
 * WebSocketEventSession that pairs the container session with a WebSocketEventNetworkChannel, is
 * registered with the UIController, and has its incoming text frames routed to one shared
 * WebSocketEventController. Closing or an error closes that session and unregisters it from the
 * controller. setDependencies must run before the first connection opens, because onOpen reads the
 * static fields it fills.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.ui.UIController;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.network.sabre.ChannelCloseReason;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.service.IApiClientRuntime;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import java.nio.channels.ClosedChannelException;
import java.util.Objects;

import org.eclipse.jetty.websocket.core.exception.WebSocketTimeoutException;

@ServerEndpoint("/v0/wsevent")
public class WebSocketEndPoint extends Endpoint {
    private static final Logger log = LoggerFactory.getLogger(WebSocketEndPoint.class, "WS:: ");
    /**
     * Static so that every endpoint instance the container creates shares them; all three stay
     * null until setDependencies is called.
     */
    private static UIController ui;
    private static IApiClientRuntime runtime;
    private static WebSocketEventController wsController;

    /**
     * Per-connection state, null until onOpen builds it, which is why onClose and onError check it
     * before use.
     */
    private WebSocketEventSession wsEventSession;

    public static void setDependencies(final UIController uiController, final IApiClientRuntime apiRuntime) {
        ui = Objects.requireNonNull(uiController);
        runtime = Objects.requireNonNull(apiRuntime);
        wsController = new WebSocketEventController(ui);
    }

    public WebSocketEndPoint() {}

    @Override
    public void onOpen(final Session session, final EndpointConfig endpointConfig) {
        boolean remoteUI = !InetAddressUtil.isLoopbackAddress(session.getRequestURI().getHost());
        wsEventSession = new WebSocketEventSession.Builder()
                .setSession(session)
                .setTokenAuthorizer(ui.getHttpTokenAuthorizer())
                .setRemoteUISession(remoteUI)
                .setNetworkChannel(new WebSocketEventNetworkChannel(session, runtime))
                .build();

        ui.connectHttp(wsEventSession);

        // Each text frame goes to the shared controller together with this connection's session,
        // so a login token authenticates the right session.
        session.addMessageHandler(String.class, (message) -> {
            wsController.dispatchMessage(message, wsEventSession);
        });
        log.debug("OPEN", wsEventSession);
    }

    @Override
    public void onClose(final Session session, final CloseReason closeReason) {
        log.debug("CLOSE; reason={}", closeReason, wsEventSession != null ? wsEventSession.toShortString() : null);
        if ( wsEventSession != null ) {
            wsEventSession.close(ChannelCloseReason.SESSION_CLOSE.getReason());
            ui.disconnectHttp(wsEventSession);
        }
    }

    @Override
    public void onError(final Session session, final Throwable error) {
        final String shortSession = wsEventSession != null ? wsEventSession.toShortString() : null;
        if (error instanceof WebSocketTimeoutException) {
            log.debug("TIMEOUT", shortSession);
        } else if ( error instanceof ClosedChannelException) {
            log.debug("CLOSED", shortSession);
        } else {
            log.error("ERROR", wsEventSession, error);
        }
        // Any error, including a timeout or an already closed channel, ends the session with the
        // connection-failed reason.
        if ( wsEventSession != null ) {
            wsEventSession.close(ChannelCloseReason.CONNECTION_FAILED.getReason());
            ui.disconnectHttp(wsEventSession);
        }
    }

}
