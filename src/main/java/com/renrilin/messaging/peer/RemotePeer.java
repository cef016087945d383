package com.renrilin.messaging.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.SessionImpl;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.network.nio.NioNetworkChannel;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;

import java.io.IOException;
import java.util.Objects;

/**
 * A peer this layer connects to, with its addresses and connection state. A connect attempt tries the steps of
 * the peer's connection plan in turn; once a socket is open the session starts and the identify handshake runs.
 * The peer counts as connected when the handshake has authenticated the session. A failed attempt, or a session
 * that ends, leaves the peer disconnected with a next retry time, which the peer group acts on.
 */
public class RemotePeer {

    private static final Logger log = LoggerFactory.getLogger(RemotePeer.class);

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final long RETRY_DELAY_MILLIS = 15000;
    private static final long DUPLICATE_RETRY_DELAY_MILLIS = 5 * 60 * 1000L;

    private enum State {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    private final PeerLayer layer;
    private final long guid;
    private final boolean direct;
    private SecurePeerLocation primaryLocation;
    private PeerLocation secondaryLocation;
    private PeerAddressGenerator addressGenerator;
    private State state = State.DISCONNECTED;
    private volatile SessionImpl session;
    private boolean reconnectable = true;
    private boolean removed;
    private int connectAttempts;
    private long connectedTime;
    private long disconnectedTime;
    private long lastConnectionAttempt;
    private long connectingSince;
    private long nextRetryTime;

    public RemotePeer(PeerLayer layer, PeerLocation location) {
        this(layer, location, null, false);
    }

    RemotePeer(PeerLayer layer, PeerLocation primary, PeerLocation secondary, boolean direct) {
        this.layer = layer;
        this.guid = primary.getPeerId();
        this.direct = direct;
        this.primaryLocation = primary instanceof SecurePeerLocation secure ? secure : new SecurePeerLocation(guid, primary);
        this.secondaryLocation = secondary;
        this.addressGenerator = new PeerAddressGenerator("created", layer, primaryLocation, secondary);
    }

    /**
     * The peer whose session delivered the message.
     */
    public static RemotePeer from(ProtoWrapper wrapper) {
        return ISession.from(wrapper).getRemotePeer();
    }

    public long getGuid() {
        return guid;
    }

    public boolean isDirect() {
        return direct;
    }

    public ISession getSession() {
        return session;
    }

    public synchronized SecurePeerLocation getPrimaryLocation() {
        return primaryLocation;
    }

    public synchronized void setPrimaryLocation(SecurePeerLocation primaryLocation) {
        this.primaryLocation = primaryLocation;
        this.addressGenerator = new PeerAddressGenerator("primary location changed", layer, primaryLocation, secondaryLocation);
    }

    public synchronized PeerLocation getSecondaryLocation() {
        return secondaryLocation;
    }

    public synchronized void setSecondaryLocation(PeerLocation secondaryLocation) {
        this.secondaryLocation = secondaryLocation;
        this.addressGenerator = new PeerAddressGenerator("secondary location changed", layer, primaryLocation, secondaryLocation);
    }

    public synchronized boolean isEitherAddressDifferent(SecurePeerLocation primary, PeerLocation secondary) {
        return !Objects.equals(fullAddress(primary), fullAddress(primaryLocation))
                || !Objects.equals(fullAddress(secondary), fullAddress(secondaryLocation));
    }

    private static String fullAddress(PeerLocation location) {
        return location != null ? location.getFullAddress() : null;
    }

    /**
     * Whether the peer's location says it is a server.
     */
    public synchronized boolean isClaimedServer() {
        return primaryLocation.isServer();
    }

    synchronized void refreshAddressGenerator() {
        this.addressGenerator = new PeerAddressGenerator("refresh", layer, primaryLocation, secondaryLocation);
    }

    public synchronized boolean isConnected() {
        return state == State.CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return state == State.CONNECTING;
    }

    public synchronized boolean isDisconnected() {
        return state == State.DISCONNECTED;
    }

    public synchronized int getConnectAttempts() {
        return connectAttempts;
    }

    synchronized void resetConnectAttempts() {
        connectAttempts = 0;
    }

    public synchronized long getConnectedTime() {
        return connectedTime;
    }

    public synchronized long getDisconnectedTime() {
        return disconnectedTime;
    }

    public synchronized long getNextRetryTime() {
        return nextRetryTime;
    }

    /**
     * How long the peer has been trying to connect since it was last connected; 0 while connected.
     */
    public synchronized long getLastConnectingDuration() {
        return connectingSince > 0 ? System.currentTimeMillis() - connectingSince : 0;
    }

    /**
     * Milliseconds since anything was read from the peer; 0 without a session.
     */
    public long getInactivity() {
        ISession s = session;
        return s != null ? System.currentTimeMillis() - s.getNetworkChannel().getLastReadTime() : 0;
    }

    public synchronized void setReconnectable(boolean reconnectable) {
        this.reconnectable = reconnectable;
    }

    /**
     * The other end saw a duplicate session: the next attempt waits five minutes.
     */
    public synchronized void setDuplicateRetry() {
        nextRetryTime = System.currentTimeMillis() + DUPLICATE_RETRY_DELAY_MILLIS;
    }

    synchronized boolean isRetryDue(long now, int maxAttempts) {
        return state == State.DISCONNECTED && reconnectable && !removed && now >= nextRetryTime
                && (maxAttempts <= 0 || connectAttempts < maxAttempts);
    }

    /**
     * Starts a connect attempt now unless one is running or the peer is connected.
     */
    public void connectForced() throws InvalidConnectStateException {
        synchronized (this) {
            if (removed) {
                throw new InvalidConnectStateException("Peer {} was removed from the peer group", guid);
            }
            if (state != State.DISCONNECTED) {
                return;
            }
            state = State.CONNECTING;
            connectAttempts++;
            lastConnectionAttempt = System.currentTimeMillis();
            if (connectingSince == 0) {
                connectingSince = lastConnectionAttempt;
            }
        }
        layer.execute(this::connectNow);
    }

    private void connectNow() {
        PeerAddressGenerator generator;
        synchronized (this) {
            generator = addressGenerator;
        }
        for (TargetAndProxyLocation pair : generator.attemptOrder()) {
            try {
                NioNetworkChannel channel = layer.getConnectionFactory().connect(pair.getTargetLocation(), pair.getProxyAddress(),
                        CONNECT_TIMEOUT_MILLIS);
                generator.setCurrent(pair);
                SessionImpl newSession = new SessionImpl.Builder().setNetworkChannel(channel).setRemotePeer(this).build();
                synchronized (this) {
                    if (removed) {
                        channel.close();
                        state = State.DISCONNECTED;
                        return;
                    }
                    onSessionConnecting(newSession);
                }
                layer.sessionOpened(newSession, channel, pair.getTargetLocation());
                return;
            } catch (IOException e) {
                log.debug("Unable to connect to peer {} at {}: {}", guid, pair, e.toString());
            }
        }
        log.info("Unable to connect to peer {}, next attempt in {} s", guid, RETRY_DELAY_MILLIS / 1000);
        synchronized (this) {
            state = State.DISCONNECTED;
            disconnectedTime = System.currentTimeMillis();
            nextRetryTime = disconnectedTime + RETRY_DELAY_MILLIS;
        }
    }

    /**
     * Binds a session that is being set up (before its handshake) to this peer.
     */
    public synchronized void onSessionConnecting(ISession session) {
        this.session = (SessionImpl) session;
        this.state = State.CONNECTING;
    }

    synchronized void onAuthenticated() {
        state = State.CONNECTED;
        connectedTime = System.currentTimeMillis();
        connectingSince = 0;
        connectAttempts = 0;
    }

    /**
     * Called by the session when it has closed.
     */
    public void onSessionClosed(SessionImpl closedSession) {
        boolean wasConnected;
        synchronized (this) {
            if (closedSession != session) {
                return;
            }
            wasConnected = state == State.CONNECTED;
            session = null;
            state = State.DISCONNECTED;
            disconnectedTime = System.currentTimeMillis();
            nextRetryTime = Math.max(nextRetryTime, disconnectedTime + RETRY_DELAY_MILLIS);
            if (connectingSince == 0) {
                connectingSince = disconnectedTime;
            }
        }
        layer.sessionClosed(this, closedSession, wasConnected);
    }

    /**
     * Closes the session, if any. The peer group reconnects later unless the peer was removed or is not
     * reconnectable.
     */
    public void disconnect() {
        ISession s = session;
        if (s != null) {
            s.close("disconnect");
        } else {
            synchronized (this) {
                if (state == State.CONNECTED) {
                    state = State.DISCONNECTED;
                }
            }
        }
    }

    void remove() {
        synchronized (this) {
            removed = true;
        }
        disconnect();
    }

    public void sendMessage(IMessage message) throws PeerException {
        try {
            availableSession().sendMessage(message);
        } catch (MessageException e) {
            throw new PeerException("Unable to send {} to peer {}", message, guid, e);
        }
    }

    public void sendRequest(IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context) throws PeerException {
        sendRequest(message, receiver != null ? new MessageReceiverProxy(receiver) : null, context);
    }

    /**
     * Sends a request whose response goes to the receiver (or, when null, to the receiver registered for its type).
     */
    public void sendRequest(IRequestMessage message, IMessageReceiver receiver, Object context) throws PeerException {
        try {
            availableSession().sendRequest(message, receiver, context);
        } catch (MessageException e) {
            throw new PeerException("Unable to send {} to peer {}", message, guid, e);
        }
    }

    private ISession availableSession() {
        ISession s = session;
        if (s == null || s.isClosed()) {
            throw new PeerUnavailableException("Peer {} has no open session", guid);
        }
        return s;
    }

    public synchronized Snapshot getSnapshot() {
        ISession s = session;
        return new Snapshot(guid, new PeerConnectionStateSnapshot(state.name(), layer.getName(),
                s != null ? s.getSnapshot() : null, state == State.CONNECTED,
                state == State.CONNECTED ? connectedTime : null, lastConnectionAttempt > 0 ? lastConnectionAttempt : null,
                direct, addressGenerator.getSnapshot()));
    }

    @Override
    public synchronized String toString() {
        return "RemotePeer[guid=" + guid + ", state=" + state + ", primary=" + primaryLocation + ", secondary="
                + secondaryLocation + (direct ? ", direct" : "") + ", attempts=" + connectAttempts + ", session=" + session + "]";
    }

    public static class Snapshot {

        private final long guid;
        private final PeerConnectionStateSnapshot connectionSnapshot;

        Snapshot(long guid, PeerConnectionStateSnapshot connectionSnapshot) {
            this.guid = guid;
            this.connectionSnapshot = connectionSnapshot;
        }

        public long getGuid() {
            return guid;
        }

        public PeerConnectionStateSnapshot getConnectionSnapshot() {
            return connectionSnapshot;
        }
    }
}
