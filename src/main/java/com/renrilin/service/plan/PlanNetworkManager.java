/*
 * Keeps a local plan network model in step with authority peers by reacting to peer events and to
 * the replies of requests sent through the messenger. When an authority peer becomes ready the
 * chain starts: destinations are fetched and pruned, then plans are fetched and filtered, then
 * plan storage, then plan peer networks, after which storage is validated for newly added peers.
 * Each step's handler issues the next request, so a step that bails out early stops the chain. The
 * PlanNetworkModel is the shared state, saved after each change, while the StorageManager owns
 * storage checks and updates. Event handling begins when the constructor registers on the EventBus
 * and ends at tearDown.
 */
package com.renrilin.service.plan;

import com.ixlatra.common.Computer;
import com.ixlatra.service.event.PeerDisconnectedEvent;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.IAuthorityProvider;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.service.license.ILicenseProvider;
import com.renrilin.service.peer.PeerConnectInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PlanNetworkManager implements IPlanNetworkManager, IPlanNetworkMessageHandler {

    private static final Logger log = LoggerFactory.getLogger(PlanNetworkManager.class);

    private final PeerNetwork peerNetwork;
    private final PlanNetworkModel planNetworkModel;
    private final StorageManager storageManager;
    private final PlanNetworkMessenger messenger;
    private final IAuthorityProvider authProvider;
    private final EventBus eventBus;
    /**
     * Compared against each plan's source computer guid in findSupportedPlans, so only plans
     * created by this device are kept.
     */
    private final long localDeviceGuid;

    public PlanNetworkManager(PeerNetwork peerNetwork, PlanNetworkModel planNetworkModel,
                              ILicenseProvider licenseProvider, StorageManager storageManager,
                              PlanNetworkMessenger messenger, IAuthorityProvider authProvider, EventBus eventBus, long localDeviceGuid) {
        // Each collaborator fails fast with a NullPointerException here rather than later inside
        // an event handler; localDeviceGuid is a primitive and needs no check.
        Preconditions.checkNotNull(peerNetwork);
        Preconditions.checkNotNull(planNetworkModel);
        Preconditions.checkNotNull(licenseProvider);
        Preconditions.checkNotNull(storageManager);
        Preconditions.checkNotNull(messenger);
        Preconditions.checkNotNull(authProvider);
        Preconditions.checkNotNull(eventBus);

        this.peerNetwork = peerNetwork;
        this.planNetworkModel = planNetworkModel;
        this.storageManager = storageManager;
        this.messenger = messenger;
        this.authProvider = authProvider;
        this.eventBus = eventBus;
        this.localDeviceGuid = localDeviceGuid;
        // Registration is the last step, so a subscriber method can only run once every field has
        // been assigned.
        eventBus.register(this);
    }

    @Override
    public void tearDown() {
        // Unregistering first means no further peer events are routed to this object while the
        // storage manager is being torn down.
        eventBus.unregister(this);
        storageManager.tearDown();
    }

    @Subscribe
    public void onPeerReady(PeerReadyEvent event) {
        log.debug("PeerReady {}, {}", event.getPeer(), event.getPeerConnectInfo());
        // Every failure is caught and logged, so one bad event never escapes this subscriber.
        try {
            PeerConnectInfo peerInfo = event.getPeerConnectInfo();

            // The two branches are exclusive: a private authority restarts the whole sequence at
            // destinations, while a provider authority only gets a storage request limited to
            // plans using destinations in its cluster.
            if (peerInfo.isAuthority()) {
                startPlanInitializationSequence();
            }
            else if (peerInfo.isProviderAuthority()) {
                requestProviderStorage(peerInfo);
            }

            // If the peer is a storage server, validate the storage remains there
            if (peerInfo.isStorageServer() || isAuthorityWithStorage(peerInfo)) {
                PlanPeer peer = PlanNetworkUtils.findPlanPeer(peerInfo, planNetworkModel.getPlanPeerNetworks());
                if (peer != null) {
                    storageManager.validateStorage(peer, peerInfo);
                } else {
                    log.info("No PlanPeer found for ready peer {}, skipping storage validation", peerInfo);
                }
            }
        }
        catch (Exception e) {
            log.warn("Problem occured while handling PeerReadyEvent", e);
        }
    }

    @Subscribe
    public void onPeerDisconnected(PeerDisconnectedEvent event) {
        try {
            RemotePeer remotePeer = event.getDisconnectedPeer();
            // A disconnected peer the peer network no longer knows yields null and is skipped
            // instead of reaching the storage manager.
            PeerConnectInfo peerInfo = peerNetwork.getPeerConnectInfo(ComputerGuid.of(remotePeer.getGuid()));
            if (peerInfo != null) {
                storageManager.onPeerDisconnected(peerInfo);
            } else {
                log.debug("Ignoring peer disconnect for {}, no PeerConnectInfo found", remotePeer);
            }
        } catch (Exception e) {
            log.warn("Failed to handle peer disconnected event={}", event, e);
        }
    }

    @Override
    public void onDestinationsGetResponse(List<Destination> destinations) {
        // An empty list is only logged, not rejected: it still flows through, so every locally
        // known destination ends up treated as removed.
        if (destinations.isEmpty()) {
            log.info("Received an empty Destination list");
        }

        // A copy is taken before putDestinations changes the model, so the lazy difference view
        // below stays fixed. Example: local {A,B,C} and incoming {B,C,D} give removed {A}.
        Set<Destination> local = new LinkedHashSet<>(planNetworkModel.getDestinations());

        // Update the destinations
        Set<Destination> removed = Sets.difference(local, new LinkedHashSet<>(destinations));

        planNetworkModel.putDestinations(destinations);

        // Handle the removal of Destinations
        handleRemovedDestinations(removed);
        // The model is saved only after both the new destinations and the pruning are applied; the
        // plans request is the next step of the sequence.
        planNetworkModel.save();

        // Request Plans from Authority
        messenger.requestPlans(ComputerGuid.of(authProvider.getPrivateAuthority().getGuid()));
    }

    @Override
    public void onPlansGetResponse(List<Plan> plans, long remoteGuid) {
        // An empty plan list only drops security plans, saving just when ensureNoSecurityPlans
        // reports a change, and sends neither the storage nor the membership request.
        if (plans.isEmpty()) {
            log.debug("Received an empty V2 Plan list from authority, guid={}", remoteGuid);
            boolean removedSecurityPlans = planNetworkModel.ensureNoSecurityPlans();
            if (removedSecurityPlans) {
                planNetworkModel.save();
            }
            return;
        }

        // plansToRemove must be computed before updatePlans replaces the model's plans. If plans
        // arrive but none are supported, every current plan lands in plansToRemove.
        Set<Plan> supportedPlans = findSupportedPlans(plans);
        Set<Plan> plansToRemove = findPlansToRemove(supportedPlans, planNetworkModel.getPlans());

        planNetworkModel.updatePlans(supportedPlans);
        planNetworkModel.save();

        // Storage is requested only when at least one plan is kept, but the membership request is
        // sent every time, even with an empty set.
        if (!supportedPlans.isEmpty()) {
            log.debug("Requesting PlanStorage from the authority {}", authProvider.getPrivateAuthority().getGuid());
            messenger.requestPlanStorage(ComputerGuid.of(authProvider.getPrivateAuthority().getGuid()));
        }

        log.debug("Requesting PlanMembership for removed plans {}", plansToRemove);
        messenger.requestPlanMembership(ComputerGuid.of(authProvider.getPrivateAuthority().getGuid()), plansToRemove);
    }

    /** Plan storage was returned from an authority, handle it. */
    @Override
    public void onStorageGetResponse(long authorityGuid, List<PlanStorage> planStorageFromAuthority) {
        // A reply from a peer the network no longer knows ends the chain here without requesting
        // plan networks.
        PeerConnectInfo authorityInfo = peerNetwork.getPeerConnectInfo(ComputerGuid.of(authorityGuid));
        if (authorityInfo == null) {
            log.info("Ignoring StorageGetResponse from guid {}, no PeerConnectInfo found", authorityGuid);
            return;
        }

        // if we didn't make any updates, continue with the next step
        if (!storageManager.handleStorageFromAuthority(authorityInfo, planStorageFromAuthority)) {
            requestPlanNetworks(authorityGuid);
        }
    }

    /** PlanStorage was updated (version increased). */
    @Override
    public void onStorageVersionUpdateResponse(long authorityGuid, List<PlanStorage> storageToUpdate) {
        log.debug("Authority {} responded to storage version update with {}", authorityGuid, storageToUpdate);

        // Storage versions are recorded before plan networks are requested, so the next step works
        // against the updated storage.
        storageManager.updateStorage(storageToUpdate);
        requestPlanNetworks(authorityGuid);
    }

    @Override
    public void onPlanNetworksResponse(long authorityPeerGuid, List<PlanPeerNetwork> planPeerNetworks) {
        // Insertion-ordered sets keep peers in the order the networks arrived, which fixes the
        // order of the validations below.
        Set<PlanPeer> addedPeers = new LinkedHashSet<>();
        Set<PlanPeer> removedPeers = new LinkedHashSet<>();

        for (PlanPeerNetwork network: planPeerNetworks) {
            PlanPeerNetworkChangeResult result = handlePlanNetworkReplaced(authorityPeerGuid, network);

            addedPeers.addAll(result.addedPeers);
            removedPeers.addAll(result.removedPeers);
        }
        // Saving and the update event happen once after all networks are merged, not once per
        // network.
        planNetworkModel.save();
        sendUpdateEvent();

        // Deduplication is by computer guid, so a computer appearing as a peer in plans P1 and P2
        // is validated only for the first PlanPeer met.
        Set<ComputerGuid> validatedPeers = new LinkedHashSet<>();
        // Validate any PlanPeer that is new
        log.debug("Validate Storage for added PlanPeers {}", addedPeers);
        for (PlanPeer peer: addedPeers) {
            if (validatedPeers.add(peer.getGuid())) {
                storageManager.validateStorage(peer, PlanNetworkUtils.findPeerConnectInfo(peer, peerNetwork));
            }
        }
    }

    @Override
    public void onStorageValidationResponse(ComputerGuid fromStoragePeerGuid, List<PlanUid> confirmedPlanUids, List<StorageManager.PeerPlanStorage> movedStorage, List<PlanUid> unknownPlanUids) {
        // Responses from peers without a PeerConnectInfo are dropped before reaching the storage
        // manager.
        PeerConnectInfo storagePeerInfo = peerNetwork.getPeerConnectInfo(fromStoragePeerGuid);
        if (storagePeerInfo == null) {
            log.info("Ignoring StorageValidationResponse from guid {}, no PeerConnectInfo found", fromStoragePeerGuid);
            return;
        }

        storageManager.handleStorageValidation(storagePeerInfo, confirmedPlanUids, movedStorage, unknownPlanUids);
    }

    @Override
    public Plan getPlan(PlanUid planUid) {
        // The query methods go straight to the model; nothing is cached in this class.
        return planNetworkModel.getPlan(planUid);
    }

    @Override
    public PlanPeerNetwork getPlanPeerNetwork(PlanUid planUid) {
        return planNetworkModel.getPlanPeerNetwork(planUid);
    }

    @Override
    public Collection<Plan> getPlans() {
        return planNetworkModel.getPlans();
    }

    @Override
    public Collection<PlanPeerNetwork> getPlanPeerNetworks() {
        return planNetworkModel.getPlanPeerNetworks();
    }

    @Override
    public Collection<Destination> getOfferedDestinations() {
        return planNetworkModel.getDestinations();
    }

    /**
     * Gives an outsider direct access to the model. Used for testing.
     * {@link PlanNetworkManager#getPlans()}, {@link PlanNetworkManager#getPlanPeerNetworks()} and {@link PlanNetworkManager#getOfferedDestinations()}
     * otherwise expose the model's data.
     */
    @VisibleForTesting
    PlanNetworkModel getPlanNetworkModel() {
        return planNetworkModel;
    }


    private Set<Plan> findPlansToRemove(final Set<Plan> newPlans, Collection<Plan> currentPlans) {
        // With no new plans every current plan is returned for removal; otherwise each current
        // plan missing from newPlans is. Example: current {P1,P2} and new {P2} give {P1}.
        if (newPlans.isEmpty()) {
            // short circuit
            return new HashSet<>(currentPlans);
        }

        Set<Plan> plansToRemove = new HashSet<>();
        for (Plan plan : currentPlans) {
            if (!newPlans.contains(plan)) {
                plansToRemove.add(plan);
            }
        }
        return plansToRemove;
    }

    /**
     * Keeps only SECURITY plans whose source computer guid equals localDeviceGuid; a security plan
     * from another device is dropped. Collecting into a set merges equal plans.
     */
    private Set<Plan> findSupportedPlans(Collection<Plan> plans) {
        return plans.stream()
                    .filter(plan -> (plan.getType() == PlanType.SECURITY && plan.getSourceComputerGuid().longValue() == localDeviceGuid))
                    .collect(Collectors.toSet());
    }

    /**
     * Takes the cluster from the peer's own connect info; when no plan network uses a destination
     * in that cluster, no request is sent at all.
     */
    private void requestProviderStorage(PeerConnectInfo providerAuthorityInfo) {
        ClusterGuid providerClusterGuid = providerAuthorityInfo.getClusterGuid();
        Set<PlanNetworkMessenger.PlanDestinations> planDestinations = getPlanDestinationsForCluster(providerClusterGuid);
        if (planDestinations.isEmpty()) {
            log.debug("No plans found using any destinations for provider clusterGuid {}", providerClusterGuid);
            return;
        }
        log.debug("Requesting storage from the provider {}", providerAuthorityInfo);
        messenger.requestPlanStorage(providerAuthorityInfo.getGuid(), planDestinations);
    }

    /** Ask the authority for Plan Networks we need to start storage for. */
    private void requestPlanNetworks(long authorityGuid) {
        // Called after storage replies. The authority's kind picks the request: a CPC authority
        // gets one with a null destination argument, a provider authority one limited to plan
        // destinations in its cluster, and any other computer none.
        Computer authorityComputer = authProvider.getAuthorityByGuid(authorityGuid);
        if (authorityComputer == null) {
            log.info("Ignoring StorageGetResponse from unknown computer {}", authorityGuid);
            return;
        }

        if (authorityComputer.isCpc()) {
            messenger.requestPlanNetworks(ComputerGuid.of(authorityGuid), null);
        } else if (authorityComputer.isProviderAuthority()) {
            // Here the cluster guid comes from the computer's provider authority guid, not from a
            // PeerConnectInfo as in requestProviderStorage.
            ClusterGuid clusterGuid = ClusterGuid.of(authorityComputer.getProviderAuthorityGuid());
            Set<PlanNetworkMessenger.PlanDestinations> planDestinations = getPlanDestinationsForCluster(clusterGuid);
            if (planDestinations.isEmpty()) {
                log.debug("No plans found using any destinations for provider clusterGuid {}", clusterGuid);
            } else {
                messenger.requestPlanNetworks(ComputerGuid.of(authorityGuid), planDestinations);
            }
        } else {
            log.info("Ignoring StorageGetResponse from non-authority computer {}", authorityGuid);
        }
    }

    /**
     * Builds one PlanDestinations per plan network that uses any destination of the cluster.
     * Example: cluster destinations {D1,D2}; a network using {D2,D3} yields (plan, {D2}); a
     * network using only {D3} is skipped.
     */
    private Set<PlanNetworkMessenger.PlanDestinations> getPlanDestinationsForCluster(ClusterGuid clusterGuid) {
        Set<PlanNetworkMessenger.PlanDestinations> planDestinations = new HashSet<>();
        Collection<Destination> destinations = planNetworkModel.getDestinationsInAuthorityCluster(clusterGuid);
        if (destinations.isEmpty()) {
            log.debug("No destinations found for clusterGuid {}", clusterGuid);
            return planDestinations;
        }
        Set<DestinationGuid> destGuids = new HashSet<>();
        for (Destination dest : destinations) {
            destGuids.add(dest.getGuid());
        }
        for (PlanPeerNetwork planNetwork : planNetworkModel.getPlanPeerNetworks()) {
            Set<DestinationGuid> destinationsUsed = Sets.intersection(destGuids, planNetwork.getDestinationGuids());
            if (!destinationsUsed.isEmpty()) {
                planDestinations.add(new PlanNetworkMessenger.PlanDestinations(planNetwork.getPlanUid(), destinationsUsed));
            }
        }
        return planDestinations;
    }

    /**
     * True only for an authority or provider authority whose cluster guid is set and for which the
     * model holds a PlanPeer.
     */
    private boolean isAuthorityWithStorage(PeerConnectInfo peerInfo) {
        if (!peerInfo.isAuthority() && !peerInfo.isProviderAuthority()) {
            return false;
        }
        ClusterGuid clusterGuid = peerInfo.getClusterGuid();
        if (clusterGuid == null) {
            log.debug("Invalid state detected, Authority PeerConnectInfo has no clusterGuid {}", peerInfo);
            return false;
        }
        PlanPeer peer = planNetworkModel.getPlanPeerForCluster(clusterGuid);
        if (peer == null) {
            return false;
        }
        return true;
    }

    /**
     * Catching here lets onPeerReady still go on to storage validation when the destinations
     * request fails; the outer catch would otherwise skip it.
     */
    private void startPlanInitializationSequence() {
        log.debug("Starting the Plan initialization sequence");
        try {
            messenger.requestDestinations(ComputerGuid.of(authProvider.getPrivateAuthority().getGuid()));
        }
        catch (Exception e) {
            log.warn("Problem occured while requesting destinations", e);
        }
    }

    private void sendUpdateEvent() {
        // Posted on the same bus this object listens on, after the model has been saved.
        eventBus.post(new PlanNetworkUpdatedEvent());
    }

    /**
     * We have received list of Destinations, ensure our existing Plans and PlanPeerNetworks are only using valid ones.
     */
    private void handleRemovedDestinations(Collection<Destination> removed) {
        // Each plan network falls into one of three cases: all its destinations removed drops the
        // network, some removed rebuilds it, none removed leaves it untouched. A network whose own
        // destination set is empty matches the first case, since its empty intersection equals its
        // empty set.
        Set<DestinationGuid> removedGuids = new LinkedHashSet<>();
        for (Destination destination : removed) {
            removedGuids.add(destination.getGuid());
        }

        for (PlanPeerNetwork planNetwork : planNetworkModel.getPlanPeerNetworks()) {
            Set<DestinationGuid> removedFromPlanNetwork = Sets.intersection(removedGuids, planNetwork.getDestinationGuids());

            if (removedFromPlanNetwork.equals(planNetwork.getDestinationGuids())) {
                // Our PlanPeerNetwork has been removed
                planNetworkModel.removePlanPeerNetwork(planNetwork.getPlanUid());
            } else if (!removedFromPlanNetwork.isEmpty()) {
                // Example: a network using {D1,D2} with D1 removed keeps only peers on D2 and is
                // rebuilt with destinations {D2}.
                Set<PlanPeer> remainingPeers = new LinkedHashSet<>();
                for (PlanPeer peer : planNetwork.getPeers()) {
                    if (!removedFromPlanNetwork.contains(peer.getDestinationGuid())) {
                        remainingPeers.add(peer);
                    }
                }
                planNetworkModel.putPlanPeerNetwork(new PlanPeerNetwork(
                        planNetwork.getPlanUid(), remainingPeers, Sets.difference(planNetwork.getDestinationGuids(), removedFromPlanNetwork)));
            }
        }

        // Handle any PlanStorage removals
        Set<PlanStorage> removedStorage = new LinkedHashSet<>();
        // Storage on any removed destination is collected across every plan, not only the networks
        // changed above.
        for (PlanStorage storage : planNetworkModel.getAllPlanStorage()) {
            if (removedGuids.contains(storage.getDestinationGuid())) {
                removedStorage.add(storage);
            }
        }

        // The storage manager is told about the removals before the entries leave the model.
        storageManager.handleStorageRemoved(removedStorage);
        planNetworkModel.removePlanStorage(removedStorage);
    }

    private PlanPeerNetworkChangeResult handlePlanNetworkReplaced(long authorityGuid, PlanPeerNetwork incomingPlanPeerNetwork) {
        Set<PlanPeer> addedPeers = new LinkedHashSet<>();
        Set<PlanPeer> removedPeers = new LinkedHashSet<>();

        /*
         * The resulting PlanPeerNetwork holds all PlanPeers of the incoming network, plus the existing PlanPeers
         * that are not using destinations owned by the "sender" authority.
         *
         * Its Destinations are all known Destinations plus those of the incoming PlanPeerNetwork.
         */

        // get the destinations which are owned by the authority making this call
        Computer sendingAuthority = authProvider.getAuthorityByGuid(authorityGuid);
        // An unknown sender leaves the model unchanged and reports no added or removed peers.
        if (sendingAuthority == null) {
            log.warn("PlanNetwork received from an unknown authority {}, ignoring.", authorityGuid);
            return new PlanPeerNetworkChangeResult(addedPeers, removedPeers);
        }

        Set<DestinationGuid> allDestinationGuids = new HashSet<>();
        Set<DestinationGuid> authorityOwnedDestinationGuids = new HashSet<>();
        for (Destination destination : planNetworkModel.getDestinations()) {
            // A destination belongs to the sender when its authority cluster guid matches the
            // sender's node guid or its authority guid; a null guid skips that comparison.
            // Example: node guid 7 claims a destination with cluster 7 but not one with cluster 9.
            if (
                    // CPC destination authority guid is the same as the sending authority's node guid
                    (sendingAuthority.getNodeGuid() != null && destination.getAuthorityClusterGuid() == sendingAuthority.getNodeGuid().longValue())
                    ||
                    // CPC provider authority guid is the same as the sending authority's (provider) authority guid
                    (sendingAuthority.getAuthorityGuid() != null && destination.getAuthorityClusterGuid() == sendingAuthority.getAuthorityGuid().longValue())
                ) {
                authorityOwnedDestinationGuids.add(destination.getGuid());
            }

            allDestinationGuids.add(destination.getGuid());
        }

        // The existing network's own destination set is not included, so a destination it listed
        // that the model and the incoming network both lack is dropped.
        allDestinationGuids.addAll(incomingPlanPeerNetwork.getDestinationGuids());

        // begin by accepting all of the incoming peers
        Set<PlanPeer> acceptedPeers = new LinkedHashSet<>();

        for (PlanPeer peer : incomingPlanPeerNetwork.getPeers()) {
            acceptedPeers.add(peer);
        }

        // Keep the existing peers that are not using destinations owned by the sending authority.
        PlanPeerNetwork existingPlanPeerNetwork = planNetworkModel.getPlanPeerNetwork(incomingPlanPeerNetwork.getPlanUid());
        if (existingPlanPeerNetwork != null) {
            Set<PlanPeer> existingPeers = existingPlanPeerNetwork.getPeers();
            for (PlanPeer peer : existingPeers) {
                // Example: existing peers on D1 (sender-owned) and D2, incoming peer X on D1:
                // accepted becomes {X, the D2 peer} and the old D1 peer counts as removed unless
                // it equals X.
                if (!authorityOwnedDestinationGuids.contains(peer.getDestinationGuid())) {
                    acceptedPeers.add(peer);
                }
            }

            // find any new or deleted peers
            addedPeers = Sets.difference(acceptedPeers, existingPeers);
            removedPeers = Sets.difference(existingPeers, acceptedPeers);
        } else {
            // With no existing network every accepted peer counts as added and none as removed.
            addedPeers = acceptedPeers;
        }

        planNetworkModel.putPlanPeerNetwork(new PlanPeerNetwork(incomingPlanPeerNetwork.getPlanUid(), acceptedPeers, allDestinationGuids));

        return new PlanPeerNetworkChangeResult(addedPeers, removedPeers);
    }

    @Override
    public boolean isStorageReady(PlanUid planUid, DestinationGuid destinationGuid) {
        return storageManager.isStorageReady(planUid, destinationGuid);
    }

    /**
     * Pairs the peer changes of one merged plan network so onPlanNetworksResponse can gather them
     * across networks.
     */
    static class PlanPeerNetworkChangeResult {
        public final Set<PlanPeer> addedPeers;
        public final Set<PlanPeer> removedPeers;

        public PlanPeerNetworkChangeResult(Set<PlanPeer> addedPeers, Set<PlanPeer> removedPeers) {
            this.addedPeers = addedPeers;
            this.removedPeers = removedPeers;
        }
    }

    @Override
    public PeerConnectInfo getPeerConnectInfo(PlanUid planUid, DestinationGuid destinationGuid) {
        // Null comes back when the plan has no network or no peer for that destination; otherwise
        // the peer is resolved against the live peer network.
        PlanPeerNetwork planPeerNetwork = getPlanPeerNetwork(planUid);
        if (planPeerNetwork == null) {
            return null;
        }
        PlanPeer planPeer = planPeerNetwork.getPlanPeerForDestination(destinationGuid);
        if (planPeer == null) {
            return null;
        }
        return PlanNetworkUtils.findPeerConnectInfo(planPeer, peerNetwork);
    }

    @Override
    public void onPlanMembershipResponse(List<PlanMembership> planMemberships) {
        boolean removed = false;

        for (PlanMembership membership: planMemberships) {
            // Plans where the device is still a member are left untouched.
            if (!membership.isDeviceMember) {
                log.info("No longer a member of plan {}, removing.", membership.planUid);
                // The OR keeps removed true once any removePlan call reports a change.
                removed |= planNetworkModel.removePlan(membership.planUid);
            }
        }

        // Saving and the update event happen only when at least one plan was actually removed.
        if (removed) {
            planNetworkModel.save();
            sendUpdateEvent();
        }
    }

    @Override
    public void log() {
        // Only the storage manager's state is logged; the model is not.
        storageManager.log();
    }
}
