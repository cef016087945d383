// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.event;

import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

/**
 * The peer identified itself on its session.
 */
public class IdentEvent extends PeerEvent {

    public IdentEvent(PeerLayer source, RemotePeer targetPeer) {
        super(source, targetPeer, targetPeer != null ? targetPeer.getSession() : null);
    }
}
