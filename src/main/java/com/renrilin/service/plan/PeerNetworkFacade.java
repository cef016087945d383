/*
 * Merges a social network of computers and a plan network of plan peers into one PeerNetwork,
 * wrapping each entry in a PeerConnectInfo adapter. The constructor subscribes to both models, and
 * modelChanged passes any change on to this facade's own observers. Single-guid lookups check the
 * social network first and fall back to the plan network, so a computer wins over a plan peer with
 * the same guid. getPeerConnectInfos builds a combined map keyed by primitive guid. It leaves out
 * authority plan peers and any plan peer that duplicates an existing entry by guid, cluster, or
 * destination and node.
 */
package com.renrilin.service.plan;

import com.ixlatra.common.Computer;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.NodeGuid;
import com.renrilin.messaging.ILocation;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure.PeerType;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.utils.LangUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class PeerNetworkFacade extends Model implements PeerNetwork, IModelObserver {

    private static final long serialVersionUID = 2241386250438451605L;
    /**
     * Peer types that PlanPeerAdapter.isServer reports as servers; a type outside this set, such
     * as ENDPOINT, is not a server.
     */
    private static final EnumSet<PeerType> SERVERS = EnumSet.of(PeerType.AUTHORITY, PeerType.STORAGE, PeerType.PROVIDER_AUTHORITY);
    private final SocialNetworkModel socialNetwork;
    private final PlanNetworkModel planNetwork;

    public PeerNetworkFacade(SocialNetworkModel socialNetwork, PlanNetworkModel planNetwork) {
        this.socialNetwork = socialNetwork;
        this.planNetwork = planNetwork;

        // Both subscriptions are needed so that a change in either model reaches this facade's
        // observers through modelChanged.
        this.socialNetwork.addObserver(this);
        this.planNetwork.addObserver(this);
    }

    @Override
    public void modelChanged(Model model) {
        // The argument is ignored: a change in either model raises the same notification here.
        notifyObservers();
    }

    @Override
    public PeerConnectInfo getAuthority() {
        Computer cpc = socialNetwork.getCPC();
        return cpc != null ? new ComputerAdapter(cpc) : null;
    }

    @Override
    public PeerConnectInfo getPeerConnectInfo(ComputerGuid guid) {
        Computer computer = socialNetwork.getComputer(guid.asPrimitive());
        if (computer != null) {
            return new ComputerAdapter(computer);
        }

        PlanPeer planPeer = planNetwork.getPlanPeer(guid);
        if (planPeer != null) {
            // The provider flag is computed now and fixed in the adapter, so later model changes
            // are not reflected in that adapter.
            return new PlanPeerAdapter(planPeer, isProviderPeer(planPeer));
        }

        return null;
    }

    @Override
    public Map<Long, PeerConnectInfo> getPeerConnectInfos() {
        Map<Long, PeerConnectInfo> allPeers = new HashMap<Long, PeerConnectInfo>();
        for (Computer computer : socialNetwork.getComputers()) {
            // A computer with no address is still included when it is a child.
            if (LangUtils.hasValue(computer.getAddress()) || computer.isChild()) {
                allPeers.put(computer.getGuid(), new ComputerAdapter(computer));
            }
        }

        for (PlanPeer planPeer : planNetwork.getPlanPeers()) {
            // Authority plan peers are never included here; the authority is represented only by
            // the social network's CPC computer.
            if (planPeer.getPeerType() == PeerType.AUTHORITY)
                continue;
            // The check also sees plan peers added earlier in this loop, so of two equivalent plan
            // peers only the first one iterated is kept.
            if (containsEquivalentPeer(allPeers, planPeer)) {
                continue;
            }
            allPeers.put(planPeer.getGuid().asPrimitive(), new PlanPeerAdapter(planPeer, isProviderPeer(planPeer)));
        }

        return allPeers;
    }

    @Override
    public boolean isInSocialNetwork(ComputerGuid guid) {
        return socialNetwork.getComputer(guid.asPrimitive()) != null;
    }

    @Override
    public boolean isInPlanNetwork(ComputerGuid guid) {
        return planNetwork.getPlanPeer(guid) != null;
    }

    @Override
    public DestinationGuid getDestinationForNodeGuid(ComputerGuid computerGuid) {
        PlanPeer peer = planNetwork.getPlanPeer(computerGuid);
        return peer != null ? peer.getDestinationGuid() : null;
    }

    @Override
    public Long getSplitAuthorityGuidForNodeGuid(ComputerGuid computerGuid) {
        PlanPeer peer = planNetwork.getPlanPeer(computerGuid);
        if (peer == null)
            return null;

        PeerConnectInfo authority = getAuthority();
        if (authority == null || !authority.isSplitAuthorityGuid()) {
            return null;
        }

        PeerConnectInfo destPeerInfo = peer.getDestinationGuid() != null
                        ? getPeerConnectInfo(ComputerGuid.of(peer.getDestinationGuid().asPrimitive())) : null;

        if ((destPeerInfo != null) && (peer.getNodeGuid().equals(destPeerInfo.getNodeGuid()))) {
            return destPeerInfo.getDestinationGuid().asPrimitive();
        }

        PeerConnectInfo clusterPeerInfo = getPeerConnectInfo(ComputerGuid.of(peer.getClusterGuid().asPrimitive()));
        if (clusterPeerInfo != null) {
            return clusterPeerInfo.getClusterGuid().asPrimitive();
        }
        return null;
    }

    /**
     * A plan peer counts as a provider only when its destination is known to the plan network and
     * the social network lists at least one provider computer for that destination's authority
     * cluster; an unknown destination gives false.
     */
    private boolean isProviderPeer(PlanPeer peer) {
        Destination peerDestination = planNetwork.getDestination(peer.getDestinationGuid());
        if (peerDestination != null) {
            return !socialNetwork.getProviderComputers(peerDestination.getAuthorityClusterGuid()).isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Finds a plan peer equivalent to an existing entry in three steps: same guid, then an entry
     * keyed by the peer's cluster guid, then an entry keyed by its destination guid. For example,
     * a peer with destination 500, cluster 42 and node 7 matches a provider-authority entry at key
     * 500 with cluster 42. It also matches a plain server entry at key 500 with node 7.
     */
    private boolean containsEquivalentPeer(Map<Long, PeerConnectInfo> allPeers, PlanPeer planPeer) {
        long guid = planPeer.getGuid().asPrimitive();
        if (allPeers.containsKey(guid)) {
            return true;
        }

        ClusterGuid clusterGuid = planPeer.getClusterGuid();
        if (clusterGuid != null && allPeers.containsKey(clusterGuid.asPrimitive())) {
            return true;
        }

        // A computer version of a peer may be present that hasn't yet posted a destination. In which case we check Cluster
        // and Node which are
        // pre-registered previously in the SocialNetworkModel
        DestinationGuid destinationGuid = planPeer.getDestinationGuid();
        ClusterGuid peerClusterGuid = planPeer.getClusterGuid();
        NodeGuid nodeGuid = planPeer.getNodeGuid();
        // The destination-based match needs all three keys; a peer missing any of them is treated
        // as not equivalent.
        if (destinationGuid == null || peerClusterGuid == null || nodeGuid == null) {
            return false;
        }

        PeerConnectInfo existing = allPeers.get(destinationGuid.asPrimitive());
        if (existing == null) {
            return false;
        }

        // Authorities & PAs are guid split, so we only care about the cluster
        if (existing.isAuthority() || existing.isProviderAuthority()) {
            boolean sameCluster = existing.getClusterGuid().equals(peerClusterGuid);
            return sameCluster;
        }

        // Other server peers will have destination = node so we only care about the node
        return existing.getNodeGuid().equals(nodeGuid);
    }

    /**
     * Exposes a social-network Computer as PeerConnectInfo, wrapping its primitive guids in key
     * types; a null Long from the computer becomes a null key.
     */
    public static class ComputerAdapter implements PeerConnectInfo {

        private final Computer computer;

        public ComputerAdapter(Computer computer) {
            this.computer = computer;
        }

        @Override
        public ComputerGuid getGuid() {
            return ComputerGuid.of(computer.getGuid());
        }

        @Override
        public NodeGuid getNodeGuid() {
            Long nodeGuid = computer.getNodeGuid();
            return nodeGuid != null ? NodeGuid.of(nodeGuid) : null;
        }

        @Override
        public DestinationGuid getDestinationGuid() {
            Long destinationGuid = computer.getDestinationGuid();
            return destinationGuid != null ? DestinationGuid.of(destinationGuid) : null;
        }

        @Override
        public ClusterGuid getClusterGuid() {
            // The authority guid is preferred, with the provider authority guid as fallback; null
            // when the computer has neither.
            Long authorityGuid = computer.getAuthorityGuid() != null ? computer.getAuthorityGuid()
                            : computer.getProviderAuthorityGuid();
            return authorityGuid != null ? ClusterGuid.of(authorityGuid) : null;
        }

        @Override
        public String getAddress() {
            return computer.getAddress();
        }

        @Override
        public SecurePeerLocation getPrimaryLocation() {
            return computer.getLocation();
        }

        @Override
        public PeerLocation getSecondaryLocation() {
            return computer.getPublicLocation();
        }

        @Override
        public boolean isSelf() {
            return computer.isSelf();
        }

        @Override
        public boolean isChild() {
            return computer.isChild();
        }

        @Override
        public boolean isAuthority() {
            // Authority here means the CPC, matching how getAuthority picks the authority
            // computer.
            return computer.isCpc();
        }

        @Override
        public boolean isSplitAuthorityGuid() {
            return computer.isAuthorityGuid();
        }

        @Override
        public boolean isServer() {
            return computer.isServer();
        }

        @Override
        public boolean isSource() {
            return computer.isSource();
        }

        @Override
        public boolean isAvailableTarget() {
            return computer.isAvailableTarget();
        }

        @Override
        public boolean isTarget() {
            return computer.isTarget();
        }

        @Override
        public boolean isRestoreServer() {
            return computer.isRestoreServer();
        }

        @Override
        public boolean isStorageServer() {
            return computer.isStorageServer();
        }

        @Override
        public boolean isProviderAuthority() {
            return computer.isProviderAuthority();
        }

        @Override
        public boolean isProviderDestination() {
            return computer.isProviderDestination();
        }

        @Override
        public String toString() {
            return "ComputerAdapter [computer=" + computer + "]";
        }
    }

    /**
     * Exposes a PlanPeer as PeerConnectInfo; the provider flag is supplied by the caller rather
     * than read from the peer.
     */
    public static class PlanPeerAdapter implements PeerConnectInfo {

        private final PlanPeer planPeer;
        private final boolean isProvider;

        public PlanPeerAdapter(PlanPeer planPeer, boolean provider) {
            this.planPeer = planPeer;
            this.isProvider = provider;
        }

        @Override
        public ComputerGuid getGuid() {
            return planPeer.getGuid();
        }

        @Override
        public NodeGuid getNodeGuid() {
            return planPeer.getNodeGuid();
        }

        @Override
        public DestinationGuid getDestinationGuid() {
            return planPeer.getDestinationGuid();
        }

        @Override
        public ClusterGuid getClusterGuid() {
            return planPeer.getClusterGuid();
        }

        @Override
        public String getAddress() {
            // The address is taken from the peer's secondary location, the same location
            // getPrimaryLocation is built from.
            ILocation priv = planPeer.getSecondaryLocation();
            return priv != null ? priv.getAddress() : null;
        }

        @Override
        public SecurePeerLocation getPrimaryLocation() {
            ILocation priv = planPeer.getSecondaryLocation();
            if (priv != null) {
                SecurePeerLocation location = new SecurePeerLocation(planPeer.getGuid().asPrimitive(), priv);
                location.setTransportPublicKey(planPeer.getTransportPublicKey());
                if (planPeer.getPeerType() == PeerType.AUTHORITY) {
                    // Only authority peers mark their transport public key as requestable.
                    location.setTransportPublicKeyRequestable(true);
                }
                // The server flag here uses "not ENDPOINT", a different test from isServer, which
                // checks membership in SERVERS.
                if (planPeer.getPeerType() != PeerType.ENDPOINT) {
                    location.setServer(true);
                }
                return location;
            } else {
                return null;
            }
        }

        @Override
        public PeerLocation getSecondaryLocation() {
            // Primary and secondary are swapped relative to PlanPeer: this returns the peer's
            // primary location.
            return planPeer.getPrimaryLocation();
        }

        /**
         * A plan peer is never reported as self, child, source, restore server or split-authority
         * guid, and is always reported as a target and an available target.
         */
        @Override
        public boolean isSelf() {
            return false;
        }

        @Override
        public boolean isChild() {
            return false;
        }

        @Override
        public boolean isAuthority() {
            return planPeer.getPeerType() == PeerType.AUTHORITY;
        }

        @Override
        public boolean isSplitAuthorityGuid() {
            return false;
        }

        @Override
        public boolean isServer() {
            return SERVERS.contains(planPeer.getPeerType());
        }

        @Override
        public boolean isSource() {
            return false;
        }

        @Override
        public boolean isAvailableTarget() {
            return true;
        }

        @Override
        public boolean isTarget() {
            return true;
        }

        @Override
        public boolean isRestoreServer() {
            return false;
        }

        @Override
        public boolean isStorageServer() {
            return planPeer.getPeerType() == PeerType.STORAGE;
        }

        @Override
        public boolean isProviderAuthority() {
            return planPeer.getPeerType() == PeerType.PROVIDER_AUTHORITY;
        }

        @Override
        public boolean isProviderDestination() {
            // Requires both a STORAGE peer type and the provider flag computed by isProviderPeer
            // when the adapter was created.
            return planPeer.getPeerType() == PeerType.STORAGE && isProvider;
        }

        @Override
        public String toString() {
            return "PlanPeerAdapter [planPeer=" + planPeer + "]";
        }
    }
}
