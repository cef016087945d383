/*
 * Groups the peers of one plan, identified by a required PlanUid, with the set of destination ids
 * that plan uses. The constructor copies both inputs into internal collections: peers are indexed
 * by their computer guid, and destinations are kept in insertion order. Lookups go through the map
 * or scan the copy returned by getPeers. Every collection accessor returns a fresh copy, so
 * callers cannot change the network's state through them.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.PlanIdentifier;
import com.renrilin.utils.LangUtils;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PlanPeerNetwork implements PlanIdentifier, Serializable {

    private static final long serialVersionUID = -7987385308975419074L;

    private final PlanUid planUid;
    private final Map<ComputerGuid, PlanPeer> peerMap = new HashMap<ComputerGuid, PlanPeer>();

    private Set<DestinationGuid> destinationGuids = new LinkedHashSet<DestinationGuid>();

    /**
     * When LangUtils.hasElements rejects an input, the matching collection stays empty. If two
     * peers share a guid, only the one seen last in the argument's iteration order is kept.
     */
    public PlanPeerNetwork(PlanUid planUid, Set<PlanPeer> peers, Set<DestinationGuid> destinationGuids) {
        // A null planUid fails here with NullPointerException before any field is set.
        Preconditions.checkNotNull(planUid);
        this.planUid = planUid;
        if (LangUtils.hasElements(destinationGuids)) {
            this.destinationGuids.addAll(destinationGuids);
        }
        if (LangUtils.hasElements(peers)) {
            for (PlanPeer peer : peers) {
                peerMap.put(peer.getGuid(), peer);
            }
        }
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public Set<PlanPeer> getPeers() {
        // The order follows HashMap iteration, not the order in which peers were passed in.
        return new LinkedHashSet<PlanPeer>(peerMap.values());
    }

    public boolean isEmpty() {
        return peerMap.isEmpty();
    }

    public PlanPeer getPlanPeer(ComputerGuid guid) {
        return peerMap.get(guid);
    }

    /**
     * Does a linear scan over a copy of the peers and returns the first one whose destination
     * equals the argument, or null if none does. A null argument throws NullPointerException. When
     * several peers match, map order decides which one is returned.
     */
    public PlanPeer getPlanPeerForDestination(DestinationGuid destinationGuid) {
        Set<PlanPeer> peers = getPeers();
        for (PlanPeer peer : peers) {
            if (destinationGuid.equals(peer.getDestinationGuid())) {
                return peer;
            }
        }
        return null;
    }

    /**
     * Same scan as the destination lookup, but matched on cluster guid instead.
     */
    public PlanPeer getPlanPeerForCluster(ClusterGuid clusterGuid) {
        Set<PlanPeer> peers = getPeers();
        for (PlanPeer peer : peers) {
            if (clusterGuid.equals(peer.getClusterGuid())) {
                return peer;
            }
        }
        return null;
    }

    public Set<DestinationGuid> getDestinationGuids() {
        return new LinkedHashSet<DestinationGuid>(destinationGuids);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((destinationGuids == null) ? 0 : destinationGuids.hashCode());
        // Map hashing goes through PlanPeer.hashCode, so peer locations and keys do not affect the
        // result.
        result = prime * result + ((peerMap == null) ? 0 : peerMap.hashCode());
        result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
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
        PlanPeerNetwork other = (PlanPeerNetwork) obj;
        if (destinationGuids == null) {
            if (other.destinationGuids != null) {
                return false;
            }
        } else if (!destinationGuids.equals(other.destinationGuids)) {
            return false;
        }
        if (peerMap == null) {
            if (other.peerMap != null) {
                return false;
            }
        } else if (!peerMap.equals(other.peerMap)) {
            return false;
        }
        if (planUid == null) {
            if (other.planUid != null) {
                return false;
            }
        } else if (!planUid.equals(other.planUid)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "PlanPeerNetwork [planUid=" + planUid + ", peers=" + peerMap.values() + ", destinationGuids=" + destinationGuids + "]";
    }
}
