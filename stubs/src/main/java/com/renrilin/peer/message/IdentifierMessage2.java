// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.PeerLocation;

/**
 * Legacy identify request: who the sender is and whom it means to reach.
 */
public class IdentifierMessage2 extends Message implements IIdentifierMessage, IPeerMessage {

    private static final long serialVersionUID = 1L;

    private PeerLocation location;
    private PeerLocation targetLocation;
    private long remoteSessionId;

    public IdentifierMessage2() {
    }

    public PeerLocation getLocation() {
        return location;
    }

    public PeerLocation getTargetLocation() {
        return targetLocation;
    }

    public long getRemoteSessionId() {
        return remoteSessionId;
    }
}
