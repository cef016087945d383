/*
 * Holds the plan network in memory: a set of destinations, and a map from plan uid to an entry
 * that bundles the plan, its optional peer network and its storage records. Reads and compound
 * writes lock the collection they use, so lookups, replacements and scans across plans see a
 * consistent view, even though both collections are concurrent types already. A plan must be put
 * before its peer network or storage can attach to it, because those calls drop data for plans
 * that are not in the map. Most reads return new collections, but getPlanStorage and the
 * single-item getters return live objects. Saving is handed to the service model passed in.
 */
package com.renrilin.service.plan;

import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Container for all plan data. Plans/peers/destinations live here. Just an
 * in-memory container, only operates on items, no active logic to manage them.
 * 
 */
public final class PlanNetworkModel extends Model {

    private static final long serialVersionUID = -4415199804028913534L;

    private static final Logger log = LoggerFactory.getLogger(PlanNetworkModel.class);

    /** Destinations from authority */
    private final Set<Destination> destinations = Sets.newConcurrentHashSet();

    /**
     * Transient, so it is not serialized; after deserialization it stays null until init supplies
     * it, and save would throw NullPointerException before then.
     */
    private transient ServiceModel serviceModel;

    public PlanNetworkModel(ServiceModel serviceModel) {
        this.serviceModel = serviceModel;
    }

    /**
     * Reattaches the service model when the object is rebuilt without its constructor, as after
     * deserialization; a later call replaces the earlier reference.
     */
    public void init(ServiceModel serviceModel) {
        this.serviceModel = serviceModel;
    }

    /* default */void save() {
        serviceModel.save();
    }

    /**
     * Clears and refills under the set's lock, so a reader that also locks never sees a
     * half-replaced set; when LangUtils.hasElements rejects the argument, the call just empties
     * the set.
     */
    void putDestinations(Collection<Destination> destinations) {
        synchronized (this.destinations) {
            this.destinations.clear();
            if (LangUtils.hasElements(destinations)) {
                this.destinations.addAll(destinations);
            }
        }
    }

    /**
     * Warning: note this returns a defensive copy that won't be updated as
     * changes occur.
     */
    Collection<Destination> getDestinations() {
        synchronized (destinations) {
            return new HashSet<>(destinations);
        }
    }

    /**
     * Retrieve a Destination by its destination guid
     * 
     * @param guid
     *            the guid of the destination to return
     */
    Destination getDestination(DestinationGuid guid) {
        // Scans every destination under the lock and returns the first whose guid equals the
        // argument, or null when none matches.
        synchronized (destinations) {
            for (Destination dest : destinations) {
                if (dest.getGuid().equals(guid)) {
                    return dest;
                }
            }
        }
        return null;
    }

    /**
     * Compares the stored primitive authority cluster guid with the argument's primitive value;
     * destinations built without an authority peer carry 0, so they match only a guid whose
     * primitive is 0. A null argument throws NullPointerException. The result is a fresh set.
     */
    Collection<Destination> getDestinationsInAuthorityCluster(ClusterGuid authorityClusterGuid) {
        Set<Destination> authorityDestinations = new HashSet<>();
        synchronized (destinations) {
            for (Destination dest : destinations) {
                if (dest.getAuthorityClusterGuid() == authorityClusterGuid.asPrimitive()) {
                    authorityDestinations.add(dest);
                }
            }
        }
        return authorityDestinations;
    }

    /** Add a single PlanStorage. */
    void addPlanStorge(PlanStorage storage) {
        // Storage for a plan that is not in the map is logged at debug and dropped, so the plan
        // must be put first.
        synchronized (planMap) {
            PlanEntry entry = planMap.get(storage.getPlanUid());
            if (entry == null) {
                log.debug("Cannot add storage, plan unknown {}", new Object[] { storage });
            } else {
                // The removal matters because HashSet.add keeps an existing equal element; without
                // it, a newer PlanStorage that is equal by key would not replace the stored one,
                // and its version fields would be lost.
                entry.storageArchives.remove(storage); // clean out the old val
                entry.storageArchives.add(storage);
            }
        }
    }

    /**
     * Removes the given records from every plan's set; the |= keeps the result true once any entry
     * has changed, so records found only in the second plan still yield true.
     */
    boolean removePlanStorage(Collection<PlanStorage> removedStorage) {
        synchronized (planMap) {
            boolean removed = false;
            for (PlanEntry entry : planMap.values()) {
                removed |= entry.storageArchives.removeAll(removedStorage);
            }
            return removed;
        }
    }

    /**
     * When there is no entry for the plan there is nothing to remove, so false is returned without
     * building a stub.
     */
    boolean removePlanStorage(PlanUid planUid, DestinationGuid guid) {
        synchronized (planMap) {
            PlanEntry entry = planMap.get(planUid);
            if (entry != null) {
                // The stub sets only the plan uid and destination guid, the key named on
                // storageArchives; removal works when a stored record equals it on that key.
                PlanStorage stub = PlanStorage.newBuilder().planUid(planUid).destinationGuid(guid).build();
                return entry.storageArchives.remove(stub);
            } else {
                return false;
            }
        }
    }

    /** Return a copy of all PlanStorage objects. */
    Collection<PlanStorage> getAllPlanStorage() {
        // The LinkedHashSet keeps map iteration order and collapses records that are equal across
        // plans; it is filled under the lock and returned after the lock is released.
        Set<PlanStorage> storage = new LinkedHashSet<>();
        synchronized (planMap) {
            for (PlanEntry entry : planMap.values()) {
                storage.addAll(entry.storageArchives);
            }
        }
        return storage;
    }

    /** Return the set of PlanStorage for the given plan. */
    Collection<PlanStorage> getPlanStorage(PlanUid planUid) {
        // Returns the entry's own set, not a copy, so callers see later changes and their own
        // changes alter the model; null means the plan is unknown, which differs from an empty set
        // for a known plan with no storage.
        synchronized (planMap) {
            PlanEntry entry = planMap.get(planUid);

            return entry != null ? entry.storageArchives : null;
        }
    }

    /** Add or replace plan. */
    void putPlan(Plan plan) {
        synchronized (planMap) {
            putPlanInternal(plan);
        }
    }

    /**
     * Callers must already hold the planMap lock, since the get and the put are not atomic on
     * their own. Replacing a known plan swaps only the plan field and keeps its peer network and
     * storage; a new plan starts with neither.
     */
    private void putPlanInternal(Plan plan) {
        PlanEntry entry = planMap.get(plan.getPlanUid());
        if (entry != null) {
            entry.plan = plan;
        } else {
            planMap.put(plan.getPlanUid(), new PlanEntry(plan));
        }
    }

    /** Return the current list of plans. */
    Collection<Plan> getPlans() {
        synchronized (planMap) {
            List<Plan> plans = new ArrayList<>(planMap.size());
            for (PlanEntry entry : planMap.values()) {
                plans.add(entry.plan);
            }
            return plans;
        }
    }

    /**
     * Plans without a peer network are skipped, so the result can be shorter than the number of
     * plans.
     */
    Collection<PlanPeerNetwork> getPlanPeerNetworks() {
        synchronized (planMap) {
            List<PlanPeerNetwork> planPeerNetworks = new ArrayList<>(planMap.size());
            for (PlanEntry entry : planMap.values()) {
                if (entry.peerNetwork != null) {
                    planPeerNetworks.add(entry.peerNetwork);
                }
            }
            return planPeerNetworks;
        }
    }

    Plan getPlan(PlanUid planUid) {
        synchronized (planMap) {
            PlanEntry entry = planMap.get(planUid);
            return entry != null ? entry.plan : null;
        }
    }

    PlanPeerNetwork getPlanPeerNetwork(PlanUid planUid) {
        synchronized (planMap) {
            PlanEntry entry = planMap.get(planUid);
            return entry != null ? entry.peerNetwork : null;
        }
    }

    /**
     * Dropping the entry also discards the plan's peer network and its storage records.
     */
    boolean removePlan(PlanUid planUid) {
        synchronized (planMap) {
            PlanEntry removed = planMap.remove(planUid);
            if (removed != null) {
                log.debug("Plan removed. {}", new Object[] { removed });
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The outer lock makes the whole batch atomic for other code that locks the map;
     * putPlanPeerNetwork then locks again, which Java's reentrant monitors allow.
     */
    void putPlanPeerNetworks(Collection<PlanPeerNetwork> planPeerNetworks) {
        synchronized (planMap) {
            for (PlanPeerNetwork planPeerNetwork : planPeerNetworks) {
                putPlanPeerNetwork(planPeerNetwork);
            }
        }
    }

    /**
     * A network for a plan not yet in the map is logged as a warning and discarded.
     */
    void putPlanPeerNetwork(PlanPeerNetwork planPeerNetwork) {
        synchronized (planMap) {
            PlanEntry entry = planMap.get(planPeerNetwork.getPlanUid());
            if (entry != null) {
                entry.peerNetwork = planPeerNetwork;
            } else {
                log.warn("Can't save PlanNetwork for unknown plan {}", new Object[] { planPeerNetwork.getPlanUid() });
            }
        }
    }

    /**
     * Clears only the network and keeps the plan and its storage; true means the plan exists, even
     * if it had no network.
     */
    boolean removePlanPeerNetwork(PlanUid planUid) {
        synchronized (planMap) {
            PlanEntry entry = planMap.get(planUid);
            if (entry != null) {
                entry.peerNetwork = null;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Applies every plan under one lock, so a reader never sees part of the batch; plans missing
     * from the argument are kept, not removed.
     */
    void updatePlans(Collection<Plan> plans) {
        synchronized (planMap) {
            for (Plan plan : plans) {
                putPlanInternal(plan);
            }
        }
    }

    /**
     * Get a set of all PlanPeers from all PlanPeerNetworks
     */
    Set<PlanPeer> getPlanPeers() {
        // Peers that are equal across networks collapse into one element, kept in the order first
        // seen.
        synchronized (planMap) {
            Set<PlanPeer> peers = new LinkedHashSet<>();
            for (PlanEntry entry : planMap.values()) {
                if (entry.peerNetwork != null) {
                    peers.addAll(entry.peerNetwork.getPeers());
                }
            }
            return peers;
        }
    }

    /**
     * Retrieve a PlanPeer by its guid
     * 
     * @param guid
     *            the ComputerGuid of the plan peer to retrieve
     */
    PlanPeer getPlanPeer(ComputerGuid guid) {
        // Returns the first match in map iteration order, which ConcurrentHashMap does not define;
        // if several networks hold the same computer guid, which network's peer comes back is not
        // fixed.
        synchronized (planMap) {
            for (PlanEntry entry : planMap.values()) {
                if (entry.peerNetwork != null) {
                    PlanPeer peer = entry.peerNetwork.getPlanPeer(guid);
                    if (peer != null) {
                        return peer;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same first-match scan as getPlanPeer, keyed by destination guid.
     */
    PlanPeer getPlanPeerForDestination(DestinationGuid destinationGuid) {
        synchronized (planMap) {
            for (PlanEntry entry : planMap.values()) {
                if (entry.peerNetwork != null) {
                    PlanPeer peer = entry.peerNetwork.getPlanPeerForDestination(destinationGuid);
                    if (peer != null) {
                        return peer;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same first-match scan, keyed by cluster guid.
     */
    PlanPeer getPlanPeerForCluster(ClusterGuid clusterGuid) {
        synchronized (planMap) {
            for (PlanEntry entry : planMap.values()) {
                if (entry.peerNetwork != null) {
                    PlanPeer peer = entry.peerNetwork.getPlanPeerForCluster(clusterGuid);
                    if (peer != null) {
                        return peer;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Empties the plans together with their networks and storage; destinations are left untouched.
     */
    void clearAll() {
        synchronized (planMap) {
            planMap.clear();
        }
    }

    /**
     * One entry per plan uid: the constructor always sets the plan, while peerNetwork starts null
     * and storageArchives starts empty.
     */
    private static class PlanEntry implements Serializable {
        private static final long serialVersionUID = -6392293933579801973L;

        private Plan plan;
        private PlanPeerNetwork peerNetwork;

        public PlanEntry(Plan plan) {
            this.plan = plan;
        }

        /* [planUid, destinationGuid] */
        private Set<PlanStorage> storageArchives = new HashSet<>();

        @Override
        public String toString() {
            return "PlanEntry [plan=" + plan + ", peerNetwork=" + peerNetwork + ", storageArchives=" + storageArchives
                    + "]";
        }
    }

    /** Map of [planUid] data */
    private final Map<PlanUid, PlanEntry> planMap = new ConcurrentHashMap<>();

    /**
     * Copies the entries under the lock and logs outside it, so logging does not hold up model
     * updates. Destinations are copied without the planMap lock. Any Throwable, including one
     * thrown by a toString, is logged as a warning instead of propagating.
     */
    public void log() {
        Collection<PlanEntry> copyEntries;
        synchronized (planMap) {
            copyEntries = new ArrayList<>(planMap.values());
        }
        try {
            // destination
            for (Destination destination : Sets.newHashSet(destinations)) {
                log.info("PlanNetworkModel.destination={}", new Object[] { destination });
            }
            for (PlanEntry planEntry : copyEntries) {
                PlanUid id = planEntry.plan.getPlanUid();

                // plan
                log.info("PlanNetworkModel.{}.plan={}", new Object[] { id, planEntry.plan });

                // planPeerNetwork
                if (planEntry.peerNetwork != null) {
                    PlanPeerNetwork peerNetwork = planEntry.peerNetwork;
                    for (PlanPeer planPeer : peerNetwork.getPeers()) {
                        log.info("PlanNetworkModel.{}.peerNetwork.planPeer={}", new Object[] { id, planPeer });
                    }
                    log.info("PlanNetworkModel.{}.peerNetwork.destinationGuids={}",
                            new Object[] { id, peerNetwork.getDestinationGuids() });
                }

                // storage
                for (PlanStorage storage : planEntry.storageArchives) {
                    log.info("PlanNetworkModel.{}.storage={}", new Object[] { id, storage });
                }
            }
        } catch (Throwable e) {
            log.warn(e.toString(), new Object[] { e });
        }
    }

    /**
     * Ensures that the entire model is cleared of security plans
     * 
     * @return true if any security plans were removed, false otherwise
     */
    public boolean ensureNoSecurityPlans() {
        // validate the model does not have any lingering security plans
        synchronized (planMap) {
            // removeIf on the values view deletes the map entries themselves; it returns true when
            // at least one plan's type reports isSecurity.
            return planMap.values().removeIf(planEntry -> planEntry.plan.getType().isSecurity());
        }
    }

}
