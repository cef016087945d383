// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.protos.shared.common.CoreStructure;

import java.util.Objects;

/**
 * The address of a peer together with its guid.
 */
public class PeerLocation extends Location {

    private static final long serialVersionUID = 1L;

    private long peerId;

    public PeerLocation() {
    }

    public PeerLocation(long peerId, ILocation location) {
        super(location);
        this.peerId = peerId;
    }

    public PeerLocation(long peerId, String address, int port) {
        super(address, port);
        this.peerId = peerId;
    }

    public long getPeerId() {
        return peerId;
    }

    public void fromProtobuf(CoreStructure.PeerLocation proto) {
        this.peerId = proto.getGuid();
        setAddress(proto.hasAddress() ? proto.getAddress() : null);
        setPort(proto.getPort());
    }

    public CoreStructure.PeerLocation toProtobuf() {
        CoreStructure.PeerLocation.Builder builder = CoreStructure.PeerLocation.newBuilder().setGuid(peerId).setPort(getPort());
        if (getAddress() != null) {
            builder.setAddress(getAddress());
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && peerId == ((PeerLocation) o).peerId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), peerId);
    }

    @Override
    public String toString() {
        return peerId + "@" + super.toString();
    }
}
