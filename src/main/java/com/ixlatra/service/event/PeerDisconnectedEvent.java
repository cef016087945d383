package com.ixlatra.service.event;

import com.renrilin.messaging.peer.RemotePeer;

/**
 * A remote peer's connection was lost.
 */
public class PeerDisconnectedEvent implements IServiceEvent {

    private final RemotePeer disconnectedPeer;

    public PeerDisconnectedEvent(RemotePeer disconnectedPeer) {
        this.disconnectedPeer = disconnectedPeer;
    }

    public RemotePeer getDisconnectedPeer() {
        return disconnectedPeer;
    }

    @Override
    public String toString() {
        return "PeerDisconnectedEvent[peer=" + disconnectedPeer + "]";
    }
}
