// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.peer.PeerLocation;

/**
 * Legacy identify response, carrying the responder's location.
 */
public class IdentifierResponseMessage2 extends Message implements IIdentifierMessage, IPeerMessage {

    private static final long serialVersionUID = 1L;

    private PeerLocation location;
    private Location reflectorAddress;
    private boolean duplicate;
    private long remoteSessionId;

    public IdentifierResponseMessage2() {
    }

    public IdentifierResponseMessage2(PeerLocation location) {
        this.location = location;
    }

    public Location getReflectorAddress() {
        return reflectorAddress;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public long getRemoteSessionId() {
        return remoteSessionId;
    }
}
