/*
 * Holds an immutable, serializable snapshot of one peer in a plan: its computer, cluster and
 * destination ids, two locations, a transport public key and a peer type. All fields are set once
 * in the constructor and are only read through getters. Equality and hashing use just the guid,
 * cluster guid, destination guid and peer type. Two instances that differ only in location or key
 * therefore compare equal, and this carries over to PlanPeerNetwork's comparison of its peer maps.
 */
package com.renrilin.service.plan;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.NodeGuid;
import com.renrilin.messaging.ILocation;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;

import java.io.Serializable;

/**
 * Simplfied view of a peer. Contains peer guid, its location and transport public key
 */
public class PlanPeer implements Serializable {

    private static final long serialVersionUID = 288473387275943248L;

    private final ComputerGuid guid;
    private final ClusterGuid clusterGuid;
    private final DestinationGuid destinationGuid;
    private final X509PublicKey transportPublicKey;
    private final PlanAdministrationStructure.PeerType peerType;
    /**
     * The constructor's primaryLocation argument is stored here and is returned by
     * getSecondaryLocation.
     */
    private final ILocation privateLocation;
    /**
     * Filled from the secondaryLocation argument and returned by getPrimaryLocation, so callers
     * get a location back under the opposite name from the one they passed it in.
     */
    private final PeerLocation publicLocation;

    public PlanPeer(ComputerGuid guid, ClusterGuid clusterGuid, DestinationGuid destinationGuid, PeerLocation secondaryLocation, ILocation primaryLocation,
                    X509PublicKey transportPublicKey, PlanAdministrationStructure.PeerType peerType) {
        this.guid = guid;
        this.clusterGuid = clusterGuid;
        this.destinationGuid = destinationGuid;
        this.publicLocation = secondaryLocation;
        this.privateLocation = primaryLocation;
        this.transportPublicKey = transportPublicKey;
        this.peerType = peerType;
    }

    public ComputerGuid getGuid() {
        return guid;
    }

    /**
     * Derives a node id only for STORAGE peers, by rewrapping the computer guid's primitive value.
     * Every other type, including a null type, yields null, and a STORAGE peer with a null guid
     * throws NullPointerException.
     */
    public NodeGuid getNodeGuid() {
        return (peerType == PlanAdministrationStructure.PeerType.STORAGE ? NodeGuid.of(getGuid().asPrimitive()) : null);
    }

    public ClusterGuid getClusterGuid() {
        return clusterGuid;
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

    public PeerLocation getPrimaryLocation() {
        return publicLocation;
    }

    public ILocation getSecondaryLocation() {
        return privateLocation;
    }

    public X509PublicKey getTransportPublicKey() {
        return transportPublicKey;
    }

    public PlanAdministrationStructure.PeerType getPeerType() {
        return peerType;
    }

    /**
     * Mixes only the four identity fields using the usual 31 multiplier, with null counted as 0.
     * Locations and the key stay out so that hashing agrees with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        result = prime * result + ((clusterGuid == null) ? 0 : clusterGuid.hashCode());
        result = prime * result + ((destinationGuid == null) ? 0 : destinationGuid.hashCode());
        result = prime * result + ((peerType == null) ? 0 : peerType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PlanPeer other = (PlanPeer) obj;
        if (guid == null) {
            if (other.guid != null) {
                return false;
            }
        } else if (!guid.equals(other.guid)) {
            return false;
        }
        if (clusterGuid == null) {
            if (other.clusterGuid != null) {
                return false;
            }
        } else if (!clusterGuid.equals(other.clusterGuid)) {
            return false;
        }
        if (destinationGuid == null) {
            if (other.destinationGuid != null) {
                return false;
            }
        } else if (!destinationGuid.equals(other.destinationGuid)) {
            return false;
        }
        // Enum constants are singletons, so reference comparison is enough and also treats two
        // null types as equal.
        if (peerType != other.peerType) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Labels follow the constructor's parameter names, so primaryLocation prints the value
        // that getSecondaryLocation returns.
        return "PlanPeer [guid=" + guid + ", clusterGuid=" + clusterGuid + ", destinationGuid=" + destinationGuid + ", primaryLocation=" + privateLocation + ", secondaryLocation="
            + publicLocation + ", transportPublicKey=" + transportPublicKey + ", peerType=" + peerType + "]";
    }

}
