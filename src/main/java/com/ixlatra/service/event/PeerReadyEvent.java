package com.ixlatra.service.event;

import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.service.peer.PeerConnectInfo;

/**
 * A remote peer is connected and logged in, ready for messages.
 */
public class PeerReadyEvent implements IServiceEvent {

    private final RemotePeer peer;
    private final PeerConnectInfo peerConnectInfo;

    public PeerReadyEvent(RemotePeer peer, PeerConnectInfo peerConnectInfo) {
        this.peer = peer;
        this.peerConnectInfo = peerConnectInfo;
    }

    public RemotePeer getPeer() {
        return peer;
    }

    public PeerConnectInfo getPeerConnectInfo() {
        return peerConnectInfo;
    }

    @Override
    public String toString() {
        return "PeerReadyEvent[peer=" + peer + ", connectInfo=" + peerConnectInfo + "]";
    }
}
