/*
 * Abstract base for a peer agent that builds a client peer layer, registers itself on it as the
 * regular agent and as an event listener, and manages connections and sends messages to remote
 * peers by GUID. init must run first. Until then, and after stop, the inherited peer field is
 * null, and lookups return 0, NONE, false or null instead of failing. Connection status comes from
 * the session's validity, an Optional that stays empty until it is decided. Subclasses supply
 * session start-up, join handling and VersionMessage handling.
 */
package com.ixlatra.common.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.IClientBackupApp;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.ILegacyPeerController;
import com.ixlatra.common.peer.message.VersionMessage;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.event.ConnectedEvent;
import com.renrilin.messaging.event.DisconnectedEvent;
import com.renrilin.messaging.event.JoinEvent;
import com.renrilin.messaging.event.PeerEvent;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.network.ANetworkLayerConfig;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.InvalidConnectStateException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;

import java.security.KeyPair;
import java.util.List;
import java.util.Optional;

public abstract class PeerAgentController extends PeerAppController implements IPeerAgent, ILegacyPeerController {

    private static final Logger log = LoggerFactory.getLogger(PeerAgentController.class);

    /**
     * Passed to networkConfig.getSecurityProvider when the transport key pair is replaced.
     */
    protected final ICode42CryptoFallback cryptoFallback;
    protected ANetworkLayerConfig networkConfig;
    /**
     * Every wait in connect and reconnect goes through this helper; stop calls Thread.sleep
     * directly instead.
     */
    public ThreadUtils threadUtils = new ThreadUtils();

    protected PeerAgentController(
            IClientBackupApp app,
            ANetworkLayerConfig networkConfig,
            ICode42CryptoFallback cryptoFallback) {
        super(app);
        this.networkConfig = networkConfig;
        this.cryptoFallback = cryptoFallback;
    }

    /**
     * The order matters: initPeer must create the peer before the listener and the agent can be
     * added to it. An AgentExistsException from addRegularAgent is rethrown as an unchecked
     * DebugRuntimeException.
     */
    @Override
    public void init() throws PeerException {
        PeerLocation loc = app.getIdentifyingLocation();
        initPeer(loc);
        peer.addEventListener(new Listener(this), PeerEvent.class);
        try {
            peer.addRegularAgent(this);
        } catch (AgentExistsException e) {
            throw new DebugRuntimeException("Unable to start peer controller, " + e.getMessage());
        }
    }

    /**
     * Builds the peer layer from the injected ClientPeerLayerFactory using the location and the
     * network config. Being protected, subclasses can override how the layer is created.
     */
    protected void initPeer(PeerLocation loc) {
        peer = DependencyInjectionBridge.getDependency(ClientPeerLayerFactory.class).create(loc, networkConfig);
    }

    /**
     * If there is no security provider, nothing changes and no connection is dropped. Otherwise
     * the new key pair is installed and every peer connection is dropped through disconnect().
     */
    public void updateTransportKeyPair(KeyPair keyPair) {
        ISecurityProvider securityProvider = networkConfig.getSecurityProvider(cryptoFallback);
        if (securityProvider != null) {
            securityProvider.setKeyPair(keyPair);
            disconnect();
        }
    }

    @Override
    public void stop() {
        // A second call finds peer null and returns at once, so stop can safely be called more
        // than once.
        if (peer == null) {
            return;
        } // already stopped
        log.info("Closing peer={}", peer);
        DependencyInjectionBridge.getDependency(ClientPeerLayerFactory.class).closePeer(peer);
        // Clearing the field before the sleep means every lookup in this class already sees the
        // stopped state while the layer threads wind down.
        peer = null; // allow GC
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        } //allow the peerLayer threads to close themselves normally
        log.info("PeerController stopped.");
    }

    @Override
    public abstract void sessionStartUp(ISession session) throws AgentStartUpException;

    /**
     * Default teardown does nothing; subclasses may override it.
     */
    public void sessionTearDown(ISession session) throws AgentTearDownException {
    }

    /**
     * Records the message as the session's request message, if there is a session, before sending.
     * Returns true once the send call returns. An unavailable peer is logged at debug level and
     * any other PeerException at warn level; both return false.
     */
    public boolean sendMessage(RemotePeer recipient, IMessage message) {
        try {
            ISession session = recipient.getSession();
            if (session != null) {
                session.setRequestMessage(message);
            }
            recipient.sendMessage(message);
            return true;
        } catch (PeerUnavailableException e) {
            log.debug("Peer unavailable while sending message to peer={}, message={}", recipient, message.getClass().getName());
        } catch (PeerException e) {
            log.warn("Unable to send message to peer={}, message={}", recipient, message.getClass().getName(), e);
        }
        return false;
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message) {
        return sendRequest(recipient, message, null, null);
    }

    /**
     * A context that is itself an IMessageReceiverProxyTarget also serves as the receiver of the
     * reply. Any other context is passed along with no receiver.
     */
    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, Object context) {
        if (context instanceof IMessageReceiverProxyTarget) {
            return sendRequest(recipient, message, (IMessageReceiverProxyTarget) context, context);
        } else {
            return sendRequest(recipient, message, null, context);
        }
    }

    private boolean sendRequest(RemotePeer recipient, IRequestMessage message, IMessageReceiverProxyTarget receiver, Object context) {
        // A null recipient is rejected here with false, before any session access.
        if (recipient == null) {
            log.warn("Unable to send request to recipient, recipient doesn't exist.");
            return false;
        }
        try {
            ISession session = recipient.getSession();
            if (session != null) {
                session.setRequestMessage(message);
            }
            recipient.sendRequest(message, receiver, context);
            return true;
        } catch (PeerUnavailableException e) {
            log.debug("Peer unavailable while sending request to peer=" + recipient + ", message=" + message.getClass().getName());
        } catch (PeerException e) {
            log.warn("Unable to send message to peer, " + e.getMessage() + " : " + message.getClass().getName() + " : " + recipient, e);
        }
        return false;
    }

    /**
     * True only when the connected time is positive. A guid below 1, no peer layer, a closed
     * session or a session that is not valid all give false.
     */
    public boolean isConnected(long uid) {
        long time = getConnectedTimeInMillis(uid);
        return time > 0;
    }

    public long getConnectedTimeInMillis(long guid) {
        if (guid < 1 || peer == null) {
            return 0;
        }
        RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p != null) {
            ISession session = p.getSession();
            if (session != null && !session.isClosed()) {
                // An empty validity Optional counts as invalid, so a connection still being set up
                // reports 0.
                return isValid(p).orElse(false) ? p.getConnectedTime() : 0;
            }
        }
        return 0;
    }

    /**
     * False when the peer or its session is unknown, so only an existing session can report a
     * blacklist.
     */
    protected boolean isBlacklisted(long uid) {
        RemotePeer remotePeer = getRemotePeer(uid);
        if (remotePeer != null) {
            ISession s = remotePeer.getSession();
            if (s != null) {
                return s.isBlacklisted();
            }
        }
        return false;
    }

    /**
     * Example: a connected peer whose session is not valid, with a known remote version, that
     * claims to be a server and has authorized == false gives NOT_AUTHORIZED. A disconnected peer
     * with 3 connect attempts gives UNREACHABLE, and with 0 attempts gives NONE.
     */
    public IComputer.DisconnectedCode getDisconnectedCode(long guid) {
        if (guid < 1 || peer == null) {
            return IComputer.DisconnectedCode.NONE;
        }
        RemotePeer lPeer = peer.getPeerGroup().getPeer(guid);
        if (lPeer == null) {
            return IComputer.DisconnectedCode.NONE;
        }
        ISession session = lPeer.getSession();
        // A peer that reports itself connected but has no session falls to the else branch and is
        // judged by its connect attempts.
        if (lPeer.isConnected() && session != null) {
            Long theirVersion = session.getRemoteVersion().orElse(null);
            if (isValid(lPeer).orElse(false)) {
                return IComputer.DisconnectedCode.CONNECTED;
            }
            if (theirVersion != null && lPeer.isClaimedServer()) {
                Boolean authorized = session.isAuthorized();
                // An undecided authorization (null) is not treated as a refusal and yields NONE.
                if (authorized != null && !authorized) {
                    return IComputer.DisconnectedCode.NOT_AUTHORIZED;
                }
            }
            return IComputer.DisconnectedCode.NONE;
        } else { // disconnected
            if (lPeer.getConnectAttempts() > 0) {
                return IComputer.DisconnectedCode.UNREACHABLE;
            } else {
                return IComputer.DisconnectedCode.NONE;
            }
        }
    }

    public CPErrors.Error getDisconnectedError(long guid, String address) {
        CPErrors.Error error = null;
        IComputer.DisconnectedCode dcode = getDisconnectedCode(guid);
        // When CPRule treats the code as an error, NEW_VERSION maps to CPC_VERSION_NEW and any
        // other code to CPC_VERSION_OLD. Otherwise the result is null.
        if (CPRule.isErrorDisconnectCode(dcode)) {
            if (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)) {
                error = new CPErrors.Error(CPErrors.Login.CPC_VERSION_NEW, address);
            } else {
                error = new CPErrors.Error(CPErrors.Login.CPC_VERSION_OLD, address);
            }
        }
        return error;
    }

    protected long getNextRetryTime(long guid) {
        if (guid < 1 || peer == null) {
            return 0;
        }
        RemotePeer p = peer.getPeerGroup().getPeer(guid);
        // A retry time is reported only for a known peer that is disconnected; a connected or
        // unknown peer gives 0.
        if (p != null && p.isDisconnected()) {
            return p.getNextRetryTime();
        }
        return 0;
    }

    private void connect() {
        if (peer == null) {
            return;
        }
        // Connects each known peer through connect(guid), which forces the attempt and does not
        // wait.
        List<RemotePeer> peers = peer.getPeerGroup().getPeers();
        for (RemotePeer p : peers) {
            connect(p.getGuid());
        }
    }

    public void connect(long guid) {
        log.info("Attempt connect to guid={}", guid);
        // A waitTime of 0 skips all waiting, so the boolean result, which stays false here, is
        // discarded.
        connect(guid, 0l, true);
    }

    public void reconnect(long guid) {
        reconnect(guid, false);
    }

    /**
     * With onlyIfDisconnected, a currently valid connection is left alone. Otherwise the peer is
     * dropped, given 500 ms, then force-connected.
     */
    public void reconnect(long guid, boolean onlyIfDisconnected) {
        if (onlyIfDisconnected && isConnected(guid)) {
            log.info("Not reconnecting to guid={} Reason: peer currently connected.", guid);
            return;
        }
        disconnect(guid);
        threadUtils.sleep(500);
        connect(guid);
    }

    /**
     * Example with waitTime 30000: the loop polls every 100 ms, and if the peer is still
     * disconnected more than 11 s after the last forced attempt it forces another, roughly at 11 s
     * and 22 s. Once connected, a second loop waits within the same 30 s budget for the session's
     * validity to be decided. With waitTime of 0 or less the method returns false even when the
     * attempt succeeds.
     */
    protected boolean connect(long guid, long waitTime, boolean force) {
        if (guid < 1 || peer == null) {
            return false;
        }
        boolean connected = false;
        RemotePeer p = peer.getPeerGroup().getPeer(guid);
        try {
            if (p != null) {
                if (force || !p.isConnected()) {
                    p.connectForced();
                }
                if (waitTime > 0) {
                    final long retryDelay = 11000;
                    long start = System.currentTimeMillis();
                    long waited = 0;
                    long retry = System.currentTimeMillis();
                    // The assignments inside the condition refresh connected and waited on every
                    // pass, so the debug line afterwards shows the final values.
                    while (!(connected = p.isConnected()) && (waited = System.currentTimeMillis() - start) < waitTime) {
                        threadUtils.sleep(100);
                        // The retry needs isDisconnected(), not just !isConnected(), so a peer
                        // that is still mid-connect is not forced again.
                        if (System.currentTimeMillis() - retry > retryDelay && p.isDisconnected()) {
                            log.debug("... connect retrying, waited=" + waited + ", retryDelay=" + retryDelay + ", " + p);
                            p.connectForced();
                            retry = System.currentTimeMillis();
                        }
                    }
                    Optional<Boolean> valid = isValid(p);
                    if (connected) {
                        for (; valid.isEmpty() && (waited = System.currentTimeMillis() - start) < waitTime; valid = isValid(p)) {
                            threadUtils.sleep(100);
                        } // let the connection establish
                    }
                    log.debug("... connect end, connected=" + connected + ", waited=" + waited + ", valid=" + valid + ", " + p);
                    // The result reflects session validity, not raw connection: a connected peer
                    // whose validity is still empty or false returns false.
                    connected = valid.orElse(false);
                } // do they want us to wait for the client to fully connect?
            } // is there a valid peer to connect to?
        } catch (InvalidConnectStateException e) {
            log.warn("Unable to connect to remote peer " + p, e);
        }
        return connected;
    }

    /**
     * Returns three states: empty when the peer is not connected or has no session, otherwise the
     * session's own Optional validity.
     */
    private Optional<Boolean> isValid(RemotePeer p) {
        if (p.isConnected() && (p.getSession() != null)) {
            return p.getSession().isValid();
        }
        return Optional.empty();
    }

    public void disconnect() {
        if (peer == null) {
            return;
        }
        List<RemotePeer> peers = peer.getPeerGroup().getPeers();
        for (RemotePeer p : peers) {
            // Null entries in the peer list are skipped.
            if (p != null) {
                p.disconnect();
            }
        }
    }

    /**
     * Returns true when the peer is known to the group, whether or not it was connected.
     */
    public boolean disconnect(long guid) {
        if (peer == null) {
            return false;
        }
        RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p != null) {
            p.disconnect();
            return true;
        }
        return false;
    }

    public void reconnectAll() {
        // Drops every peer, pauses 500 ms, then force-connects every peer still in the group.
        disconnect();
        threadUtils.sleep(500);
        connect();
    }

    public void connectAll() {
        connect();
    }

    public RemotePeer getRemotePeer(long uid) {
        // Returns null after stop or before init instead of throwing.
        return peer != null ? peer.getPeerGroup().getPeer(uid) : null;
    }

    protected RemotePeer getRemotePeer(Message message) {
        // Resolves the sender through the session attached to the message.
        return ISession.from(message).getRemotePeer();
    }

    protected abstract void onJoined(RemotePeer p);

    /*
     * -------------------------------------------------------------------------------------------- Event Handlers
     */

    public void handleEvent(ConnectedEvent event) {
        // A connected event is only traced; any reaction to a new peer happens in onJoined when
        // the join event arrives.
        log.trace("PeerController", "handleEvent", new Object[]{event});
    }

    public void handleEvent(JoinEvent event) {
        log.trace("PeerController", "handleEvent", new Object[]{event});
        RemotePeer remotePeer = event.getTargetPeer();
        onJoined(remotePeer);
    }

    public void handleEvent(DisconnectedEvent event) {
        log.trace("PeerController", "handleEvent", new Object[]{event});
        RemotePeer remotePeer = event.getTargetPeer();
        if (log.isTraceEnabled()) {
            log.trace("DISCONNECTED - " + remotePeer);
        }
        // Hands both the guid and the closing session to the app's backup, so it can tell which
        // session ended.
        app.getBackup().disconnect(remotePeer.getGuid(), event.getSession());
    }

    /**
     * Generic messages are ignored here; VersionMessage has its own abstract handler.
     */
    public void receiveMessage(IMessage ignored) {
    }

    public abstract void receiveMessage(VersionMessage versionMessage);

    public PeerLayer getPeerLayer() {
        return getPeer();
    }

    public void log() {
        // Does nothing after stop or before init.
        if (peer != null) {
            peer.log();
        }
    }

}
