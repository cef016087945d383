package com.renrilin.service.plan;

import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.service.peer.PeerConnectInfo;

import java.util.Collection;

/**
 * Finds the plan network's view of a connected peer, and the other way round.
 */
final class PlanNetworkUtils {

    private PlanNetworkUtils() {
    }

    /**
     * The plan peer with the connected peer's guid or, failing that, the one serving its
     * destination; null when no plan network has it.
     */
    static PlanPeer findPlanPeer(PeerConnectInfo peerInfo, Collection<PlanPeerNetwork> networks) {
        for (PlanPeerNetwork network : networks) {
            PlanPeer peer = network.getPlanPeer(peerInfo.getGuid());
            if (peer != null) {
                return peer;
            }
        }
        if (peerInfo.getDestinationGuid() != null) {
            for (PlanPeerNetwork network : networks) {
                PlanPeer peer = network.getPlanPeerForDestination(peerInfo.getDestinationGuid());
                if (peer != null) {
                    return peer;
                }
            }
        }
        return null;
    }

    /**
     * The connect info of a plan peer, or null when the peer network doesn't know it.
     */
    static PeerConnectInfo findPeerConnectInfo(PlanPeer peer, PeerNetwork peerNetwork) {
        return peerNetwork.getPeerConnectInfo(peer.getGuid());
    }
}
