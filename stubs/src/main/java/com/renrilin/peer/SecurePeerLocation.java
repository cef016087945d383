// Stand-in for the vendor's peer messaging library, written from its callers.
package com.renrilin.peer;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.ILocation;
import com.renrilin.protos.shared.common.CoreStructure;
import com.google.protobuf.ByteString;

/**
 * A peer location that also names the peer's transport public key, or says that the key may be asked for.
 */
public class SecurePeerLocation extends PeerLocation {

    private static final long serialVersionUID = 1L;

    private X509PublicKey transportPublicKey;
    private boolean transportPublicKeyRequestable;
    private boolean server;

    public SecurePeerLocation() {
    }

    public SecurePeerLocation(long peerId, ILocation location) {
        super(peerId, location);
    }

    public SecurePeerLocation(SecurePeerLocation other) {
        super(other.getPeerId(), other);
        this.transportPublicKey = other.transportPublicKey;
        this.transportPublicKeyRequestable = other.transportPublicKeyRequestable;
        this.server = other.server;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public void setTransportPublicKey(X509PublicKey transportPublicKey) {
        this.transportPublicKey = transportPublicKey;
    }

    public boolean isTransportPublicKeyRequestable() {
        return transportPublicKeyRequestable;
    }

    public void setTransportPublicKeyRequestable(boolean transportPublicKeyRequestable) {
        this.transportPublicKeyRequestable = transportPublicKeyRequestable;
    }

    public boolean isServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    @Override
    public void fromProtobuf(CoreStructure.PeerLocation proto) {
        super.fromProtobuf(proto);
        this.transportPublicKey = proto.hasTransportPublicKey() ? new X509PublicKey(proto.getTransportPublicKey().toByteArray()) : null;
        this.transportPublicKeyRequestable = proto.getTransportPublicKeyRequestable();
    }

    @Override
    public CoreStructure.PeerLocation toProtobuf() {
        CoreStructure.PeerLocation.Builder builder = super.toProtobuf().toBuilder()
                .setTransportPublicKeyRequestable(transportPublicKeyRequestable);
        if (transportPublicKey != null) {
            builder.setTransportPublicKey(ByteString.copyFrom(transportPublicKey.getEncoded()));
        }
        return builder.build();
    }
}
