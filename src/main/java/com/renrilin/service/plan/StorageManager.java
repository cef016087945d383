/*
 * Tracks which plans have storage ready at which destinations, reconciles storage location
 * versions with an authority, and asks storage peers to confirm the plan storage they hold.
 * handleStorageFromAuthority compares the authority's records with the local PlanNetworkModel:
 * newer authority records are applied locally, and newer local records are sent back.
 * validateStorage sends each peer one validation request per plan and records the plan uids sent
 * in sentValidations. handleStorageValidation processes the reply: moved storage rewrites plan
 * peer networks and triggers revalidation of the new peers, unknown plans are dropped, and
 * confirmed plans enter storageReadyCache and raise a StorageReadyEvent. A peer disconnect clears
 * both the sent record and that peer's ready entries.
 */
package com.renrilin.service.plan;

import com.ixlatra.service.event.StorageReadyEvent;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.protos.shared.authority.StorageMessages;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.utils.LangUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StorageManager {
    private static final Logger log = LoggerFactory.getLogger(StorageManager.class);
    
    /**
     * Maps a storage peer's guid to the plan uids already sent to it for validation. The map is
     * read and written only while holding its own lock, and each inner set is locked separately
     * while it is used. Removing a peer's entry lets every one of its plans be requested again.
     */
    private Map<ComputerGuid, Set<PlanUid>> sentValidations = new HashMap<ComputerGuid, Set<PlanUid>>();

    private final PlanNetworkModel planNetwork;
    private final IPeerLayer peerLayer;
    private final PeerNetwork peerNetwork;
    private final PlanNetworkMessageFactory messageFactory;
    private final EventBus eventBus;
    /**
     * Holds the (plan, destination) pairs confirmed ready. Every access is synchronized on the set
     * itself, and insertion order is kept so log() prints entries oldest first.
     */
    private final Set<StorageReadyEntry> storageReadyCache = new LinkedHashSet<StorageReadyEntry>();

    public StorageManager(PlanNetworkModel planNetwork, IPeerLayer peerLayer, PeerNetwork peerNetwork, PlanNetworkMessageFactory messageFactory, EventBus eventBus) {
        this.peerLayer = peerLayer;
        this.planNetwork = planNetwork;
        this.peerNetwork = peerNetwork;
        this.messageFactory = messageFactory;
        this.eventBus = eventBus;
        // Registration here is undone in tearDown, which should be called when this manager is
        // discarded so the bus does not keep a reference to it.
        eventBus.register(this);
    }
    
    public void tearDown() {
        eventBus.unregister(this);
        synchronized (storageReadyCache) {
            storageReadyCache.clear();
        }
    }
    
    /**
     * Copies the cache while holding its lock and logs outside it, so slow logging never blocks
     * threads that mark storage ready.
     */
    public void log() {
        Collection<StorageReadyEntry> copyEntries;
        synchronized (storageReadyCache) {
            copyEntries = new LinkedHashSet<StorageReadyEntry>(storageReadyCache);
        }
        for (StorageReadyEntry entry: copyEntries) {
            log.info("StorageManager.{}", entry);
        }
    }

    /**
     * Returns true only when local records newer than the authority's were sent and sendMessage
     * reported success. A failed send, an empty update set and a purely local update all return
     * false. Authority records are matched to local ones through PlanStorage equality, and only
     * afterwards are locationVersions compared.
     */
    public boolean handleStorageFromAuthority(PeerConnectInfo authorityInfo, List<PlanStorage> planStorageFromAuthority) {
        // get all planStorage from PlanNetworkModel
        Set<PlanStorage> localPlanStorage = new LinkedHashSet<PlanStorage>(planNetwork.getAllPlanStorage());

        // build list of destination guids for this backup client
        Set<DestinationGuid> destinationGuids = new LinkedHashSet<DestinationGuid>();
        for (Destination destination : planNetwork.getDestinations()) {
            destinationGuids.add(destination.getGuid());
        }

        // construct a map from the local copy of plan storage info
        Map<PlanStorage, PlanStorage> localStorageMap = new ConcurrentHashMap<PlanStorage, PlanStorage>();
        for (PlanStorage local : localPlanStorage) {
            localStorageMap.put(local, local);
        }

        // for each plan storage from authority, get the local copy and compare locationVersion.
        // Where the local copy is newer, send it to the authority; otherwise update each plan storage that has a
        // matching destination guid
        Set<PlanStorage> updateAuthority = new LinkedHashSet<PlanStorage>();
        List<PlanStorage> updateLocal = new ArrayList<PlanStorage>();
        boolean authorityOutOfDate = false;
        // Example: local version 5 and authority version 3 sends the local record to the authority
        // and leaves the authority record unapplied. Local 3 and authority 5, or equal versions,
        // apply the authority record, but only if its destination belongs to this client.
        // Authority records with no local match follow the destination check alone.
        for (PlanStorage auth : planStorageFromAuthority) {
            PlanStorage local;
            // The flag is reset for each record so that one stale authority record does not block
            // later records from being applied.
            authorityOutOfDate = false;
            local = localStorageMap.get(auth);
            if (local != null) {
                int localVersion = local.getLocationVersion();
                int remoteVersion = auth.getLocationVersion();
                if (localVersion > remoteVersion) {
                    log.info("Authority storage info out of date {}, updating to {}", auth, local);
                    authorityOutOfDate = true;
                    updateAuthority.add(local);
                }
            } 
            if (!authorityOutOfDate && destinationGuids.contains(auth.getDestinationGuid())) {
                updateLocal.add(auth);
            }
        }
        if (!updateLocal.isEmpty()) {
            // All accepted records are written first and the model is saved once, before any
            // message goes to the authority.
            updateStorage(updateLocal);
        }
        if (!updateAuthority.isEmpty()) {
            try {
                return sendStorageVersionUpdateRequest(authorityInfo.getGuid(), updateAuthority);
            } catch (PeerException e) {
                // The failure is only logged, and control falls through to return false.
                log.info("Unable to update storage versions on authority {}", authorityInfo, e);
            }
        }
        return false;
    }

    /**
     * Requests validation of a storage peer's plans at most once per plan until the peer's sent
     * record is cleared. If this client is not logged in to the peer, nothing is recorded, so a
     * later call tries again.
     */
    public void validateStorage(final PlanPeer peer, final PeerConnectInfo peerConnectInfo) {
        log.debug("ValidateStorage requested for peer {} with connectInfo {}", peer, peerConnectInfo);
        // get the existing validation set for this peer, or put a new one if missing
        Set<PlanUid> peerPlanValidations = null;
        // Get-or-create runs under the map lock so concurrent callers for the same peer share one
        // set. Locking that set afterwards then serializes validation per peer.
        synchronized (sentValidations) {
            peerPlanValidations = sentValidations.get(peer.getGuid());
            if (peerPlanValidations == null) {
                peerPlanValidations = new HashSet<PlanUid>();
                sentValidations.put(peer.getGuid(), peerPlanValidations);
            }
        }
        
        synchronized (peerPlanValidations) {
            if (!isLoggedIn(peerConnectInfo)) {
                log.debug("Cannot validate storage; not yet logged in to storage peer. {}", peer);
                return;
            }

            Collection<PlanStorage> storageArchives = getPlanStorageForStoragePeer(peer);

            // An empty result means no plan network lists this peer with storage at its
            // destination.
            if (storageArchives.isEmpty()) {
                log.debug("No PlanStorage found for storage peer: {}", peer);

                // disconnect this peer if it is only here because it was a storage peer
                if (!peerConnectInfo.isAuthority() && !peerConnectInfo.isProviderAuthority()
                        && !peerNetwork.isInSocialNetwork(peerConnectInfo.getGuid())) {
                    log.info("StoragePeer is no longer in use. Disconnecting. {}", peerConnectInfo);
                    // Peers that are an authority, a provider authority or part of the social
                    // network stay connected even with no storage.
                    peerLayer.getPeerGroup().removeAndDisconnectPeer(peerConnectInfo.getGuid());
                }

                return;
            }

            // remove data we've already requested validation for
            Set<PlanStorage> planStorageToValidate = new LinkedHashSet<PlanStorage>();
            Set<PlanUid> plansToValidate = new HashSet<PlanUid>();
            // Only plans missing from the peer's sent record are requested. Example: storage for
            // plans A and B with A already sent yields a request for B alone.
            for (PlanStorage planStorage : storageArchives) {
                if (!peerPlanValidations.contains(planStorage.getPlanUid())) {
                    planStorageToValidate.add(planStorage);
                    plansToValidate.add(planStorage.getPlanUid());
                }
            }

            // send plans to peer if we haven't requested validation yet
            if (!planStorageToValidate.isEmpty()) {
                try {
                    log.debug("Sending StorageValidation request to peer {} for plans{}", peer, planStorageToValidate);
                    // Plans are recorded only when sendMessage returns true. A false result leaves
                    // them unrecorded, so the next call sends them again.
                    if (sendStorageValidationRequest(peerConnectInfo, planStorageToValidate)) {
                        // remember the requested plans so we don't keep requesting them
                        peerPlanValidations.addAll(plansToValidate);
                    }
                } catch (PeerUnavailableException ex) {
                    log.warn("Failed to send StorageValidationRequest peer unavailable: {}", peer, ex);
                    synchronized (sentValidations) {
                        // Dropping the whole record makes the next validateStorage call for this
                        // peer resend every plan, not just the ones in this batch.
                        sentValidations.remove(peer.getGuid());
                    }
                } catch (Exception e) {
                    // Other failures are logged and nothing is recorded, so these plans are
                    // retried on the next call.
                    log.error("Error sending StorageValidationRequest to peer: {}", peer, e);
                }
            } else {
                log.debug("No plans require validation for peer: {}", peer);
            }
        }
    }

    // remove storage that was not confirmed as ready from this peer
    // store storage that has successfully been moved to a new peer
    // revalidate new peers that storage was moved to
    public void handleStorageValidation(PeerConnectInfo fromStoragePeerInfo, List<PlanUid> confirmedPlanUids,
            List<PeerPlanStorage> movedStorage, List<PlanUid> unknownPlanUids) {
        // Copying into a set removes duplicate uids and lets plans confirmed through a mount-point
        // move be merged in.
        Set<PlanUid> readyPlanUids = new LinkedHashSet<PlanUid>(confirmedPlanUids);
        Set<PlanPeer> peersToRevalidate = new HashSet<PlanPeer>();
        PlanPeer planPeer = PlanNetworkUtils.findPlanPeer(fromStoragePeerInfo, planNetwork.getPlanPeerNetworks());
        // Replies from peers that no plan peer network recognizes change nothing, not even the
        // ready cache.
        if (planPeer == null) {
            log.debug("Ignoring storage validation response from a peer that is not in the V2 plan network, {}",
                    fromStoragePeerInfo);
            return;
        }
        log.debug(
                "Handling StorageValidation response from peerInfo {}, planpeer {}, confirmed {}, unknown {}, moved {}"
                , fromStoragePeerInfo, planPeer, confirmedPlanUids, unknownPlanUids, movedStorage);
        
        boolean planNetworkUpdated = false;
        if (!movedStorage.isEmpty()) {
            MovedStorageResult moveResult = handleStorageMoved(planPeer, movedStorage);
            readyPlanUids.addAll(moveResult.confirmedPlanUids);
            peersToRevalidate.addAll(moveResult.newStoragePeers);
            planNetworkUpdated = true;
        }

        // For each unknown plan, this peer is removed from the plan's peer network and the plan's
        // storage at the peer's destination is deleted. When there is no network, the empty set
        // makes remove return false, so the null ppn is never dereferenced.
        if (!unknownPlanUids.isEmpty()) {
            for (PlanUid planUid : unknownPlanUids) {
                PlanPeerNetwork ppn = planNetwork.getPlanPeerNetwork(planUid);
                Set<PlanPeer> planPeers = ppn == null ? new HashSet<PlanPeer>() : ppn.getPeers();
                if (planPeers.remove(planPeer)) {
                    planNetwork.putPlanPeerNetwork(new PlanPeerNetwork(planUid, planPeers, ppn.getDestinationGuids()));
                }
                planNetwork.removePlanStorage(planUid, planPeer.getDestinationGuid());
            }
            planNetworkUpdated = true;
        }

        // putStorageReady returns false for entries already cached, and those are dropped so the
        // event names only newly ready plans. Example: confirmed {A, B} with A already cached
        // posts an event for {B}; if both are cached, no event is posted.
        if (LangUtils.hasElements(readyPlanUids)) {
            DestinationGuid destinationGuid = planPeer.getDestinationGuid();
            Iterator<PlanUid> readyIter = readyPlanUids.iterator();
            while (readyIter.hasNext()) {
                if (!putStorageReady(readyIter.next(), destinationGuid)) {
                    readyIter.remove();
                }
            }
            if (!readyPlanUids.isEmpty()) {
                log.info("Storage Ready for plan {} at destination {}", readyPlanUids, destinationGuid);
                this.eventBus.post(new StorageReadyEvent(fromStoragePeerInfo.getGuid(), destinationGuid, readyPlanUids));
            }
        }

        // However many moves and removals happened, the model is saved once and one update event
        // is posted.
        if (planNetworkUpdated) {
            planNetwork.save();
            eventBus.post(new PlanNetworkUpdatedEvent());
        }

        // Revalidation runs after the save, so validateStorage reads the rewritten plan peer
        // networks when it looks up each new peer's storage.
        if (!movedStorage.isEmpty()) {
            log.debug("Revalidate new storage nodes {}", peersToRevalidate);
            revalidatePeers(peersToRevalidate);
        }
    }
    
    /**
     * Clearing the peer's sent record means every plan is requested again after reconnecting.
     * Ready entries are removed for every plan peer network at the peer's destination; entries
     * that were never cached are simply not found.
     */
    public void onPeerDisconnected(PeerConnectInfo disconnectedPeerInfo) {
        if (disconnectedPeerInfo == null) {
            log.debug("Ignoring peer disconnect, no PeerConnectInfo found");
            return;

        }
        PlanPeer planPeer = PlanNetworkUtils.findPlanPeer(disconnectedPeerInfo, planNetwork.getPlanPeerNetworks());
        if (planPeer == null) {
            log.debug("Ignoring peer disconnect, no PlanPeer found for {}", disconnectedPeerInfo);
            return;
        }

        synchronized (sentValidations) {
            sentValidations.remove(planPeer.getGuid());
        }

        for (PlanPeerNetwork planPeerNetwork : planNetwork.getPlanPeerNetworks()) {
            removeStorageReady(planPeerNetwork.getPlanUid(), planPeer.getDestinationGuid());
        }
    }

    /**
     * A fresh entry is built for the lookup, because StorageReadyEntry equality compares both
     * fields by value.
     */
    public boolean isStorageReady(PlanUid planUid, DestinationGuid destinationGuid) {
        synchronized (storageReadyCache) {
            StorageReadyEntry entry = new StorageReadyEntry(planUid, destinationGuid);
            return storageReadyCache.contains(entry);
        }
    }


    /**
     * Each record is added to the model and the model is saved once at the end, not after every
     * record.
     */
    void updateStorage(List<PlanStorage> planStorageFromAuthority) {
        for (PlanStorage storage : planStorageFromAuthority) {
            planNetwork.addPlanStorge(storage);
        }
        planNetwork.save();
    }

    @VisibleForTesting
    boolean putStorageReady(PlanUid planUid, DestinationGuid destinationGuid) {
        synchronized (storageReadyCache) {
            StorageReadyEntry entry = new StorageReadyEntry(planUid, destinationGuid);
            return storageReadyCache.add(entry);
        }
    }

    @VisibleForTesting
    boolean removeStorageReady(PlanUid planUid, DestinationGuid destinationGuid) {
        // Logs even when the pair was not cached; the return value tells whether anything was
        // removed.
        log.debug("Storage no longer ready for plan {} at destination {}", planUid, destinationGuid);
        synchronized (storageReadyCache) {
            StorageReadyEntry entry = new StorageReadyEntry(planUid, destinationGuid);
            return storageReadyCache.remove(entry);
        }
    }

    /**
     * Clears the ready flag for each removed record's own plan and destination, all under one lock
     * so readers never see a partial removal.
     */
    void handleStorageRemoved(Collection<PlanStorage> removedStorage) {
        synchronized (storageReadyCache) {
            for (PlanStorage storage : removedStorage) {
                StorageReadyEntry entry = new StorageReadyEntry(storage.getPlanUid(), storage.getDestinationGuid());
                storageReadyCache.remove(entry);
            }
        }
    }

    /**
     * Every moved record is stored in the model. A null storagePeer, or one with the reporting
     * peer's guid, means a mount-point change, and that plan counts as confirmed. Otherwise the
     * plan's network is rebuilt around the new peer, the plan is dropped from the old peer's sent
     * record, and its ready flag at the new destination is cleared. Only new peers of plans that
     * already had a network are returned for revalidation.
     */
    MovedStorageResult handleStorageMoved(PlanPeer fromStoragePeer, Collection<PeerPlanStorage> moved) {
        Set<PlanUid> confirmedPlans = new LinkedHashSet<PlanUid>();
        Set<PlanPeer> newStoragePeers = new HashSet<PlanPeer>();

        for (PeerPlanStorage movedStorage : moved) {
            planNetwork.addPlanStorge(movedStorage.planStorage);

            if (movedStorage.storagePeer != null && !movedStorage.storagePeer.getGuid().equals(fromStoragePeer.getGuid())) {
                // the storage location has moved to another peer
                log.info("PlanStorage has moved to another peer {}", movedStorage);

                PlanPeerNetwork currentNetwork = planNetwork.getPlanPeerNetwork(movedStorage.planStorage.getPlanUid());
                // The new peer and its destination are placed first. Without an existing network
                // they are the plan's only peer and destination.
                Set<PlanPeer> updatedPeers = Sets.newLinkedHashSet(Arrays.asList(movedStorage.storagePeer));
                Set<DestinationGuid> updatedDestinations = Sets.newLinkedHashSet(Arrays.asList(movedStorage.storagePeer
                        .getDestinationGuid()));
                if (currentNetwork != null) {
                    // copy existing peers and destination guids
                    updatedPeers.addAll(currentNetwork.getPeers());
                    updatedDestinations.addAll(currentNetwork.getDestinationGuids());

                    // Peers are compared by PlanPeer equality here, while the moved-or-not test
                    // above compares guids.
                    if (currentNetwork.getPeers().contains(fromStoragePeer)) {
                        // remove the old storage peer
                        updatedPeers.remove(fromStoragePeer);
                    } else {
                        log.info("Removed storage {} not found in plan network {}", fromStoragePeer.getGuid(),
                                currentNetwork);
                    }
                    updatedPeers.add(movedStorage.storagePeer);
                    newStoragePeers.add(movedStorage.storagePeer);
                }

                planNetwork.putPlanPeerNetwork(new PlanPeerNetwork(movedStorage.planStorage.getPlanUid(), updatedPeers,
                        updatedDestinations));

                // The map lock is released before the per-peer set is locked, so this method never
                // holds both locks at once.
                Set<PlanUid> peerPlanValidations = null;
                synchronized (sentValidations) {
                    peerPlanValidations = sentValidations.get(fromStoragePeer.getGuid());
                }
                if (peerPlanValidations != null ) {
                    synchronized (peerPlanValidations) {
                        // Remove it from the from peer plan validations set
                        peerPlanValidations.remove(movedStorage.planStorage.getPlanUid());
                    }
                }

                // Storage ready is associated with the movedStorage planUid and destination guid
                removeStorageReady(movedStorage.planStorage.getPlanUid(), movedStorage.storagePeer.getDestinationGuid());

            } else {
                log.debug("PlanStorage has moved to another mount point {}", movedStorage);
                confirmedPlans.add(movedStorage.planStorage.getPlanUid());
            }
        }
        return new MovedStorageResult(confirmedPlans, newStoragePeers);
    }

    /**
     * Find all plan storage in V2 plan network that refer to this storagePeer
     * 
     * @param storagePeer
     */
    private Collection<PlanStorage> getPlanStorageForStoragePeer(PlanPeer storagePeer) {
        // A plan's storage is included only when the plan network lists this peer and the storage
        // destination equals the peer's destination. The set keeps storage that matches through
        // several networks once.
        Collection<PlanStorage> storage = new LinkedHashSet<PlanStorage>();
        for (PlanPeerNetwork network : planNetwork.getPlanPeerNetworks()) {
            if (network.getPeers().contains(storagePeer)) {
                for (PlanStorage planStorage : planNetwork.getPlanStorage(network.getPlanUid())) {
                    if (planStorage.getDestinationGuid().equals(storagePeer.getDestinationGuid())) {
                        storage.add(planStorage);
                    }
                }
            }
        }
        return storage;
    }

    /**
     * Requires a connected peer with a session; either a logged-in or an authorized session
     * counts.
     */
    private boolean isLoggedIn(PeerConnectInfo peerConnectInfo) {
        RemotePeer peer = peerLayer.getPeerGroup().getPeer(peerConnectInfo.getGuid());

        if (peer == null || peer.getSession() == null || !peer.isConnected()) {
            return false;
        }

        boolean loggedIn = peer.getSession().isLoggedIn();
        boolean authorized = peer.getSession().isAuthorized();
        return loggedIn || authorized;
    }

    /**
     * Peers without connect info in the peer network are skipped and stay unvalidated until
     * validateStorage is called for them later.
     */
    private void revalidatePeers(Set<PlanPeer> peers) {
        for (PlanPeer peer : peers) {
            PeerConnectInfo pci = PlanNetworkUtils.findPeerConnectInfo(peer, peerNetwork);
            if (pci != null) {
                validateStorage(peer, pci);
            }
        }
    }

    /**
     * An empty set returns false without sending; otherwise the result is whatever sendMessage
     * reports.
     */
    private boolean sendStorageVersionUpdateRequest(ComputerGuid authorityGuid, Set<PlanStorage> storageArchives)
            throws PeerException {
        if (storageArchives.isEmpty()) {
            return false;
        }
        StorageMessages.StorageVersionUpdateRequest storageVersionUpdateRequest = messageFactory
                .buildStorageVersionUpdateRequest(storageArchives);

        return peerLayer.sendMessage(authorityGuid, ProtoFactory.wrapMessage(storageVersionUpdateRequest));
    }

    private boolean sendStorageValidationRequest(PeerConnectInfo peer, Set<PlanStorage> storageArchives)
            throws PeerException {
        if (storageArchives.isEmpty()) {
            return false;
        }
        StorageMessages.StorageValidationRequest storageValidationRequest = messageFactory
                .buildStorageValidationRequest(storageArchives);

        return peerLayer.sendMessage(peer.getGuid(), ProtoFactory.wrapMessage(storageValidationRequest));
    }
    
    /**
     * Carries plans that stayed on the reporting peer and are still ready, together with the new
     * storage peers that must be revalidated.
     */
    private static class MovedStorageResult {
        // plans that did not move to another peer, but are still ready
        public final Set<PlanUid> confirmedPlanUids;
        public final Set<PlanPeer> newStoragePeers;

        MovedStorageResult(Set<PlanUid> confirmedPlanUids, Set<PlanPeer> newStoragePeers) {
            this.confirmedPlanUids = confirmedPlanUids;
            this.newStoragePeers = newStoragePeers;
        }
    }

    /**
     * Key for the ready cache. Equality and hash use both fields and tolerate nulls. Example: a
     * null destination and a plan uid hashing to 5 give 31 * (31 * 1 + 0) + 5 = 966.
     */
    private static class StorageReadyEntry {
        private final PlanUid planUid;
        private final DestinationGuid destinationGuid;

        public StorageReadyEntry(PlanUid planUid, DestinationGuid destinationGuid) {
            this.planUid = planUid;
            this.destinationGuid = destinationGuid;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((destinationGuid == null) ? 0 : destinationGuid.hashCode());
            result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison makes equality symmetric even if a subclass is ever compared.
            if (getClass() != obj.getClass())
                return false;
            StorageReadyEntry other = (StorageReadyEntry) obj;
            if (destinationGuid == null) {
                if (other.destinationGuid != null)
                    return false;
            } else if (!destinationGuid.equals(other.destinationGuid))
                return false;
            if (planUid == null) {
                if (other.planUid != null)
                    return false;
            } else if (!planUid.equals(other.planUid))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "StorageReadyEntry [planUid=" + planUid + ", destinationGuid=" + destinationGuid + "]";
        }
    }
    
    /**
     * Pairs a reported storage record with the peer now holding it. A null storagePeer is treated
     * by handleStorageMoved as storage that stayed on the reporting peer.
     */
    public static class PeerPlanStorage {
        public final PlanStorage planStorage;
        public final PlanPeer storagePeer;

        public PeerPlanStorage(PlanStorage planStorage, PlanPeer storagePeer) {
            this.planStorage = planStorage;
            this.storagePeer = storagePeer;
        }

        @Override
        public String toString() {
            return "PeerPlanStorage [planStorage=" + planStorage + ", storagePeer=" + storagePeer + "]";
        }
    }
}
