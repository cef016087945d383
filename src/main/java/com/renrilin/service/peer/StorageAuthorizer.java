/*
 * Drives the handshake that logs this device into a storage peer. authorize sends a
 * StorageVersionRequest when the session has no remote version yet, or logs in directly when it
 * has one. The version response marks the session valid, stores the remote version and sends a
 * StorageLoginRequest carrying the private authority's cluster GUID and the login key. The login
 * response marks the session logged in and posts a PeerReadyEvent with the peer's connect info.
 * sessionStartUp routes both response types on a session to this object.
 */
package com.renrilin.service.peer;

import com.ixlatra.common.CPVersion;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.IAuthorityProvider;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.lorbetec.service.model.KeyStorage;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

public class StorageAuthorizer implements IPeerAgent {

    private static final Logger log = LoggerFactory.getLogger(StorageAuthorizer.class);

    /**
     * Sends handshake requests to a peer addressed by its ComputerGuid.
     */
    private final IMessenger messenger;
    private final KeyStorage keyStorage;
    private final IAuthorityProvider authorityProvider;
    private final PeerNetwork peerNetwork;
    /**
     * Receives the PeerReadyEvent once login succeeds.
     */
    private final EventBus eventBus;

    public StorageAuthorizer(IMessenger messenger, KeyStorage keyStorage, IAuthorityProvider authorityProvider, PeerNetwork peerNetwork, EventBus eventBus) {
        this.messenger = messenger;
        this.keyStorage = keyStorage;
        this.authorityProvider = authorityProvider;
        this.peerNetwork = peerNetwork;
        this.eventBus = eventBus;
    }

    /**
     * Send version request, or log in if the remote version is already known
     */
    public void authorize(RemotePeer peer) throws PeerException {
        // A null peer or session fails with NullPointerException and an unconnected peer with
        // IllegalStateException, before anything is sent.
        Preconditions.checkNotNull(peer);
        Preconditions.checkNotNull(peer.getSession());
        if (!peer.isConnected()) {
            throw new IllegalStateException("Peer must be connected first. " + peer);
        }
        // An empty remote version means the version exchange has not happened on this session.
        if (!peer.getSession().getRemoteVersion().isPresent()) {
            requestVersions(peer);
        } else {
            // peer version is already established, log in directly
            login(peer);
        }
    }
    
    public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.StorageVersionResponse msg) {
        RemotePeer peer = RemotePeer.from(wrapper);
        ISession session = ISession.from(wrapper);
        // With no session on the wrapper the handshake cannot continue; the peer, if known, is
        // made non-reconnectable and dropped.
        if (session == null) {
            if (peer != null) {
                log.info("Disconnecting peer {}, invalid session", peer);
                peer.setReconnectable(false);
                peer.disconnect();
            }
        } else {
            // Valid flag and version are set before login, so a later authorize on this session
            // skips the version request. A login failure is only logged.
            session.setValid(true);
            session.setRemoteVersion(msg.getVersion());
            try {
                log.debug("Logging into peer {}", peer);
                login(peer);
            } catch(PeerException e) {
                log.error("Storage login attempt failed:", e);
            }
        }
    }

    public void receiveMessage(ProtoWrapper wrapper, HandshakeMessage.StorageLoginResponse msg) {
        RemotePeer peer = RemotePeer.from(wrapper);
        log.info("Successfully logged into storage peer, {}", peer);
        // Connect info is looked up by the peer's GUID, and the session is flagged logged in
        // before the event is posted, so subscribers see it logged in.
        PeerConnectInfo peerConnectInfo = peerNetwork.getPeerConnectInfo(ComputerGuid.of(peer.getGuid()));
        peer.getSession().setLoggedIn(true);
        eventBus.post(new PeerReadyEvent(peer, peerConnectInfo));
    }

    /**
     * Send a StorageVersionRequest to determine the CP versions
     * between devices.
     */
    private void requestVersions(RemotePeer peer) throws PeerException {
        Message request = HandshakeMessage.StorageVersionRequest.newBuilder()
                .setVersion(CPVersion.getVersion())
                .build();
        messenger.send(ComputerGuid.of(peer.getGuid()), request);
    }

    private void login(RemotePeer peer) throws PeerException {
        // The authority GUID is read before the key check. With no login key the peer is
        // disconnected and made non-reconnectable instead of being sent a request.
        long authorityClusterGuid = authorityProvider.getPrivateAuthority().getAuthorityGuid();
        IArchiveKey loginKey = keyStorage.getLoginKey();
        if (loginKey == null) {
            log.warn("Login key is null. Cannot attempt login to storage peer. Disconnecting. {}", peer);
            if (peer != null) {
                peer.setReconnectable(false);
                peer.disconnect();
            }
            return;
        }
        HandshakeMessage.StorageLoginRequest loginRequest = HandshakeMessage.StorageLoginRequest.newBuilder()
                .setAuthorityClusterGuid(authorityClusterGuid)
                .setLoginKey(ByteString.copyFrom(loginKey.getRawKey()))
                .build();
        messenger.send(ComputerGuid.of(peer.getGuid()), loginRequest);
    }

    @Override
    public void sessionStartUp(ISession session) throws AgentStartUpException {
        // One proxy serves both response types; registration is per session, which is why
        // addRegularAgent replays this for sessions that already exist.
        final MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
        session.setMessageReceiver(defaultProxy, HandshakeMessage.StorageVersionResponse.class);
        session.setMessageReceiver(defaultProxy, HandshakeMessage.StorageLoginResponse.class);
    }

    @Override
    public void sessionTearDown(ISession session) throws AgentTearDownException {

    }
}
