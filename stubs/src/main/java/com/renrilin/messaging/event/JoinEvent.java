// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.messaging.event;

import com.renrilin.messaging.ISession;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;

/**
 * The peer was authenticated and its agents started: messages may now be exchanged.
 */
public class JoinEvent extends PeerEvent {

    public JoinEvent(PeerLayer source, RemotePeer targetPeer, ISession session) {
        super(source, targetPeer, session);
    }
}
