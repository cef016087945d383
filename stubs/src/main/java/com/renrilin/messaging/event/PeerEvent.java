// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.event;

import com.renrilin.event.IEvent;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

/**
 * An event of the peer layer about one remote peer, published to the layer's event listeners.
 */
public abstract class PeerEvent implements IEvent {

    private final PeerLayer source;
    private final RemotePeer targetPeer;
    private final ISession session;

    protected PeerEvent(PeerLayer source, RemotePeer targetPeer, ISession session) {
        this.source = source;
        this.targetPeer = targetPeer;
        this.session = session;
    }

    @Override
    public Object getSource() {
        return source;
    }

    public RemotePeer getTargetPeer() {
        return targetPeer;
    }

    public ISession getSession() {
        return session;
    }

    @Override
    public String toString() {
        return getName() + "[" + targetPeer + "]";
    }
}
