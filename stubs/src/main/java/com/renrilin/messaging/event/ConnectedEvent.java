// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.event;

import com.renrilin.messaging.ISession;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

/**
 * A session to the peer was opened.
 */
public class ConnectedEvent extends PeerEvent {

    public ConnectedEvent(PeerLayer source, RemotePeer targetPeer, ISession session) {
        super(source, targetPeer, session);
    }
}
