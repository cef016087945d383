package com.renrilin.messaging.peer;

import com.renrilin.messaging.ISession;

import java.util.Optional;

/**
 * The connection state of a remote peer at one moment.
 */
public class PeerConnectionStateSnapshot {

    private final String connectedState;
    private final String layerName;
    private final ISession.Snapshot sessionSnapshot;
    private final boolean connected;
    private final Long connectedTime;
    private final Long lastConnectionAttempt;
    private final boolean direct;
    private final PeerAddressGenerator.Snapshot addressGenSnapshot;

    PeerConnectionStateSnapshot(String connectedState, String layerName, ISession.Snapshot sessionSnapshot,
                                boolean connected, Long connectedTime, Long lastConnectionAttempt, boolean direct,
                                PeerAddressGenerator.Snapshot addressGenSnapshot) {
        this.connectedState = connectedState;
        this.layerName = layerName;
        this.sessionSnapshot = sessionSnapshot;
        this.connected = connected;
        this.connectedTime = connectedTime;
        this.lastConnectionAttempt = lastConnectionAttempt;
        this.direct = direct;
        this.addressGenSnapshot = addressGenSnapshot;
    }

    public String getConnectedState() {
        return connectedState;
    }

    public String getLayerName() {
        return layerName;
    }

    public Optional<ISession.Snapshot> getSessionSnapshot() {
        return Optional.ofNullable(sessionSnapshot);
    }

    public boolean isConnected() {
        return connected;
    }

    public Optional<Long> getConnectedTime() {
        return Optional.ofNullable(connectedTime);
    }

    public Optional<Long> getLastConnectionAttempt() {
        return Optional.ofNullable(lastConnectionAttempt);
    }

    public boolean isDirect() {
        return direct;
    }

    public PeerAddressGenerator.Snapshot getAddressGenSnapshot() {
        return addressGenSnapshot;
    }
}
