package com.renrilin.messaging.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.InvalidConnectStateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The remote peers of a layer, by guid. Once a second it starts a connect attempt for each disconnected peer whose
 * retry time has come, as long as it has attempts left (no limit when the maximum is 0 or less).
 */
public class PeerGroup {

    private static final Logger log = LoggerFactory.getLogger(PeerGroup.class);

    private final PeerLayer layer;
    private final Map<Long, RemotePeer> peers = new ConcurrentHashMap<>();
    private final ScheduledExecutorService retryTimer;
    private volatile int maxAttempts;

    PeerGroup(PeerLayer layer) {
        this.layer = layer;
        this.retryTimer = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().daemon().name("PeerGroup-" + layer.getName()).factory());
        retryTimer.scheduleWithFixedDelay(this::retryDuePeers, 1, 1, TimeUnit.SECONDS);
    }

    private void retryDuePeers() {
        long now = System.currentTimeMillis();
        for (RemotePeer peer : peers.values()) {
            if (peer.isRetryDue(now, maxAttempts)) {
                connect(peer);
            }
        }
    }

    public RemotePeer getPeer(long guid) {
        return peers.get(guid);
    }

    public RemotePeer getPeer(ComputerGuid guid) {
        return getPeer(guid.asPrimitive());
    }

    public List<RemotePeer> getPeers() {
        return new ArrayList<>(peers.values());
    }

    public Collection<ISession> getAllSessions() {
        return peers.values().stream().map(RemotePeer::getSession).filter(Objects::nonNull).toList();
    }

    /**
     * Adds the peer of the primary location, unless there is one with its guid, and connects to it unless it is
     * connected or connecting.
     */
    public void connectPeer(PeerLocation primary, PeerLocation secondary) {
        connect(peers.computeIfAbsent(primary.getPeerId(), guid -> new RemotePeer(layer, primary, secondary, false)));
    }

    /**
     * The same for a direct peer (this computer or a child): it is dialled at its primary location only.
     */
    public void connectDirectPeer(PeerLocation location) {
        connect(peers.computeIfAbsent(location.getPeerId(), guid -> new RemotePeer(layer, location, null, true)));
    }

    private static void connect(RemotePeer peer) {
        try {
            peer.connectForced();
        } catch (InvalidConnectStateException e) {
            log.debug("Not connecting {}: {}", peer, e.getMessage());
        }
    }

    /**
     * Removes the peer, so that it is not connected again, and disconnects it. Returns it, or null.
     */
    public RemotePeer removeAndDisconnectPeer(long guid) {
        RemotePeer peer = peers.remove(guid);
        if (peer != null) {
            peer.remove();
        }
        return peer;
    }

    public RemotePeer removeAndDisconnectPeer(ComputerGuid guid) {
        return removeAndDisconnectPeer(guid.asPrimitive());
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void resetConnectAttempts() {
        peers.values().forEach(RemotePeer::resetConnectAttempts);
    }

    /**
     * Rebuilds every peer's connection plan, e.g. after the proxy settings changed.
     */
    public void refreshAddressGenerator() {
        peers.values().forEach(RemotePeer::refreshAddressGenerator);
    }

    void close() {
        retryTimer.shutdownNow();
        for (RemotePeer peer : getPeers()) {
            removeAndDisconnectPeer(peer.getGuid());
        }
    }

    @Override
    public String toString() {
        return "PeerGroup" + peers.values();
    }
}
