/*
 * Works out which backup plans of this device run on the V3 archive type, using the target
 * computer usages in the social network model, and keeps each plan's scan statistics in memory,
 * backed by local storage. Startup waits for local storage, registers on the engine event bus and
 * then caches the plan UID set. updatePlans recomputes that set, drops data for plans that are
 * gone, loads data for new ones and reports both in an event. planDatas, allPlans and
 * cachedPlansHashCode are shared state guarded by the instance monitor, and plan data is loaded
 * lazily only for UIDs in the cached set.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.service.ServiceTimeoutConfig;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.PeerNetwork;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.keys.AbstractGuid;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.service.AuthScope;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.plan.PlanType;
import com.renrilin.utils.ByteArray;
import com.google.common.base.Stopwatch;
import com.google.common.collect.BiMap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

/**
 * A service that provides a set of V3 plan UIDs and manages PlanData
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class V3PlanNetworkService extends AbstractIdleService implements IPlanNetworkService, IEngineDiagResponder {

    private static final Logger log = LoggerFactory.getLogger(V3PlanNetworkService.class, "V3E::");
    private final IServiceModel serviceModel;
    private final PeerNetwork peerNetwork;
    private final IBackupLayerAdapter backupLayer;
    private final IPeerLayer peerLayer;
    private final ILocalStorageService localStorageService;
    private final EventBus eventBus;
    /**
     * Entries are added by loadPlan and savePlanData, and are removed only when updatePlans finds
     * that a plan has left the cached set.
     */
    @GuardedBy("this")
    private final Map<PlanUid, PlanData> planDatas;
    /**
     * Holds the last result of getAllPlanUids as copied in by cachePlans; getPlanData loads data
     * only for UIDs in this set.
     */
    @GuardedBy("this")
    private final Set<PlanUid> allPlans;
    /**
     * Hash of the set last copied into allPlans. It starts at 0, which is also the hash of an
     * empty set, so an empty first result leaves allPlans empty without copying anything.
     */
    @GuardedBy("this")
    private int cachedPlansHashCode;
    private final ComputerGuid deviceGuid;

    @Inject
    public V3PlanNetworkService(IServiceModel serviceModel,
                                PeerNetwork peerNetwork,
                                IBackupLayerAdapter backupLayer,
                                LocalIdentity localIdentity,
                                IPeerLayer peerLayer,
                                ILocalStorageService localStorageService,
                                @Named("v3Engine") EventBus engineEventBus) {
        log.debug("Constructed");
        this.serviceModel = serviceModel;
        this.peerNetwork = peerNetwork;
        this.backupLayer = backupLayer;
        // Every usage lookup in this class uses this GUID as the required source GUID.
        this.deviceGuid = ComputerGuid.of(localIdentity.getLocalComputer().getGuid());
        this.peerLayer = peerLayer;
        this.localStorageService = localStorageService;
        this.eventBus = engineEventBus;
        this.planDatas = new HashMap<>();
        this.allPlans = new HashSet<>();
    }

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();
        final long authorizedWaitMs = ServiceTimeoutConfig.Config.AUTHORIZED_WAIT_FOR_SERVICES.getMillis();
        log.debug("Waiting {}ms for authorized services", authorizedWaitMs);
        // Local storage must be running before plans are cached, because plan loading and removal
        // later call into it.
        localStorageService.awaitRunning(authorizedWaitMs, TimeUnit.MILLISECONDS);
        localStorageService.addDependentService(this);
        eventBus.register(this);

        // Runs after eventBus registration, so a failure here leaves the service not started while
        // it is still registered on the bus.
        cachePlans(); // Do this last. Exceptions in this method will cause this service to fail to start

        log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();
        // Undoes the registration made in startUp.
        eventBus.unregister(this);
        log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
    }

    @Override
    public Set<PeerConnectInfo> getReadyStorage() {
        // Keeps only the V3 usages whose source and target pair the backup layer reports as ready,
        // then maps each target GUID to its connect info. Targets shared by several usages
        // collapse into one set entry.
        return getV3Usages().stream()
                            .filter(this::isStorageReady)
                            .map(tcu -> peerNetwork.getPeerConnectInfo(ComputerGuid.of(tcu.getTargetGuid())))
                            .collect(Collectors.toSet());
    }

    @Override
    public Optional<PeerConnectInfo> getPeerConnectInfo(PlanUid planUid, DestinationGuid destinationGuid) {
        // Uses the first V3 usage that lists the plan and whose destination GUID or target GUID
        // equals the given GUID; it is empty when none matches.
        final Optional<TargetComputerUsage> tcu = getV3Usage(planUid, destinationGuid);
        return tcu.map(targetComputerUsage -> peerNetwork.getPeerConnectInfo(ComputerGuid.of(targetComputerUsage.getTargetGuid())));
    }

    @Override
    public Set<PlanUid> getAllPlanUids(PlanType ... planTypes) {
        // An empty varargs array is treated like a request for backup plans.
        final List<PlanType> planTypeList = Arrays.asList(planTypes);
        final List<PlanType> unsupportedPlanTypes = planTypeList
            .stream()
            .filter(pt -> !pt.isBackup())
            .collect(Collectors.toList());

        // A single non-backup type rejects the whole call before any lookup takes place.
        if (!unsupportedPlanTypes.isEmpty()) {
            log.warn("getAllPlanUids called with unsupported plan type: {}", unsupportedPlanTypes);
            throw new IllegalArgumentException("Unsupported plan type");
        }

        // For example, with no arguments or with BACKUP in the list, candidates are collected. If
        // the list holds only other backup types, candidates stay empty and the result is empty.
        final boolean includeBackupPlans = planTypes.length == 0 || planTypeList.contains(PlanType.BACKUP);
        final Set<PlanUid> v3PlanUids = getPlanUidsFromUsages(ArchiveType.ARCHIVE_V3);
        final Set<PlanUid> v1PlanUids = getPlanUidsFromUsages(ArchiveType.ARCHIVE_V1);

        log.debug("getAllPlanUids called, planTypes={}, v3PlanUids={} v1PlanUids={}", planTypes, v3PlanUids, v1PlanUids);

        // Example of the filter below: plan 7, used by both V1 and V3, is kept; plan 8, used only
        // by V1, is dropped; plan 9, known only from the backup set map, is kept.
        final Set<PlanUid> candidatePlanUids = new HashSet<>();

        if (includeBackupPlans) {

            candidatePlanUids.addAll(v3PlanUids);
            log.trace("adding candidate v3PlanUids={}", v3PlanUids);

            // The default backup set's plan becomes a candidate even when no usage lists it.
            final Optional<PlanUid> defaultPlanUid = getPlanUidForBackupSetId(BackupSetId.DEFAULT_ID);
            if (defaultPlanUid.isPresent()) {
                final PlanUid planUid = defaultPlanUid.get();
                log.trace("adding candidate defaultPlanUid={}", planUid);
                candidatePlanUids.add(planUid);
            }

            // Every plan UID mapped from any backup set ID is a candidate; a null map adds
            // nothing.
            final BiMap<Long, Long> backupSetPlanUids = serviceModel.getSocialNetworkModel().getBackupSetIdPlanUids();
            if (backupSetPlanUids != null) {
                for (final Long planUid : backupSetPlanUids.values()) {
                    log.trace("adding candidate planUid={}", planUid);
                    candidatePlanUids.add(PlanUid.of(planUid));
                }
            }
        }

        // Keep candidates that have V3 usages or are not used by V1
        final Set<PlanUid> result = candidatePlanUids
            .stream()
            .filter(planUid -> v3PlanUids.contains(planUid) ||
                !v1PlanUids.contains(planUid))
            .collect(Collectors.toSet());

        log.debug("getAllPlanUids called, result={}", result);

        return result;
    }

    /**
     * Returns the union of the plan UIDs of all this device's usages with the given archive type,
     * or an empty set when there are none.
     */
    private Set<PlanUid> getPlanUidsFromUsages(final ArchiveType archiveType) {
        final Set<PlanUid> planUids = new HashSet<>();
        final Optional<Set<TargetComputerUsage>> usages = V3ToV1NetworkUtil.getUsages(deviceGuid, serviceModel.getSocialNetworkModel(), archiveType);
        usages.ifPresent(targetComputerUsages -> targetComputerUsages.forEach(tcu -> planUids.addAll(tcu.getPlanUids())));
        return planUids;
    }

    @Override
    public Set<DestinationGuid> getDestinationsForPlan(PlanUid planUid) {
        // Lists the destination GUID of each V3 usage of this device that includes the plan; the
        // result is empty when the device has no V3 usages.
        return getV3Usages().stream()
                            .filter(tcu -> tcu.getPlanUids().contains(planUid))
                            .map(tcu -> DestinationGuid.of(tcu.getDestinationGuid()))
                            .collect(Collectors.toSet());
    }

    @Override
    public boolean hasV3Destinations(PlanUid planUid) {
        final boolean isEmpty = getDestinationsForPlan(planUid).isEmpty();
        return !isEmpty;
    }

    @Override
    public Set<PlanUid> getPlanUidsForDestination(DestinationGuid destGuid) {
        // Treats the destination GUID as a target computer GUID and asks the model for that
        // computer's plan UIDs.
        return serviceModel.getSocialNetworkModel().getPlanUidsForTargetComputer(ComputerGuid.of(destGuid.asPrimitive()));
    }

    @Override
    public Set<BackupSetId> getBackupSetIdsForDestination(DestinationGuid destGuid) {
        // Plans that have no backup set ID are skipped.
        return getPlanUidsForDestination(destGuid).stream()
                                                  .map(this::getBackupSetIdForPlanUid)
                                                  .filter(Optional::isPresent)
                                                  .map(Optional::get)
                                                  .collect(Collectors.toSet());
    }

    @Override
    public ComputerGuid getDeviceGuid() {
        return deviceGuid;
    }

    private boolean isStorageReady(final TargetComputerUsage tcu) {
        // A null usage counts as not ready instead of failing.
        if (tcu == null) {
            return false;
        }

        return backupLayer.isBackupReady(tcu.getSourceGuid(), tcu.getTargetGuid());
    }

    private Optional<TargetComputerUsage> getV3Usage(PlanUid planUid, DestinationGuid destGuid) {
        return V3ToV1NetworkUtil.getV3Usage(deviceGuid, serviceModel.getSocialNetworkModel(), planUid, destGuid);
    }

    private Set<TargetComputerUsage> getV3Usages() {
        final Optional<Set<TargetComputerUsage>> usages = V3ToV1NetworkUtil.getV3Usages(deviceGuid, serviceModel.getSocialNetworkModel());
        // Absent usages become a new empty set, so callers can stream the result without checks.
        return usages.orElseGet(Sets::newHashSet);
    }

    @Override
    public Optional<RemotePeer> getRemotePeer(PlanUid planUid, DestinationGuid destinationGuid) {
        final Optional<PeerConnectInfo> info = getPeerConnectInfo(planUid, destinationGuid);
        // With no matching usage, the peer layer is never consulted.
        if (info.isEmpty()) {
            return Optional.empty();
        }

        final RemotePeer peer = peerLayer.getPeerGroup().getPeer(info.get().getGuid());
        // The peer group may not know this GUID, so a null peer becomes empty.
        return Optional.ofNullable(peer);
    }

    @Override
    public synchronized Optional<PlanData> getPlanData(final PlanUid planUid) {
        // A plan outside the cached set is never loaded and yields empty. A plan whose earlier
        // load stored nothing is retried on each call.
        if (!planDatas.containsKey(planUid) && allPlans.contains(planUid)) {
            loadPlan(planUid);
        }

        return Optional.ofNullable(planDatas.get(planUid));
    }

    @Override
    public synchronized boolean savePlanData(PlanData planData) {
        // The in-memory entry is replaced before the write, so it holds the new data regardless of
        // the boolean that storage returns.
        planDatas.put(planData.getPlanUid(), planData);
        return localStorageService.planDataPutScanStats(planData.getPlanUid(), planData.getScanStats());
    }

    @Override
    public synchronized boolean isNetworkUsingV3() {
        // True when this device has any V3 usage. Otherwise it falls back to whether any V3
        // destination is available at all.
        final Set<TargetComputerUsage> v3Usages = getV3Usages();
        if (!v3Usages.isEmpty()) {
            return true;
        }

        // Otherwise check for available V3 destinations
        final Set<Computer> v3Destinations = serviceModel.getSocialNetworkModel().getAvailableDestinations(Optional.of(ArchiveType.ARCHIVE_V3));
        return !v3Destinations.isEmpty();
    }

    @Override
    public synchronized boolean isV3NetworkAvailable() {
        final SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        // Looks only at V3 destination availability and ignores this device's usages.
        return !socialNetwork.getAvailableDestinations(Optional.of(ArchiveType.ARCHIVE_V3)).isEmpty();
    }

    private void loadPlan(final PlanUid planUid) {
        // Makes sure a storage entry exists before its scan stats are read.
        localStorageService.planDataEnsureExists(planUid);
        final LocalStorageResult<ScanStats> result = localStorageService.planDataGetScanStats(planUid);
        // On error the plan stays out of planDatas, so the next getPlanData call for it tries
        // again.
        if (result.isError()) {
            log.info("Unable to load PlanData for {}", planUid);
            // Skip this plan
            return;
        }

        // Only a plan with stored stats gets a PlanData; one without stats stays uncached and is
        // retried later.
        if (result.isPresent()) {
            final PlanData planData = new PlanData(planUid);
            planData.setScanStats(result.get());
            planDatas.put(planUid, planData);
        }
    }

    @Override
    public synchronized boolean areNonV3NetworksAvailable() {
        final SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        // True if any available destination defaults to a non-V3 archive type, and false when no
        // destination is available.
        return socialNetwork.getAvailableDestinations(Optional.empty())
                            .stream()
                            .map(Computer::getDefaultArchiveType)
                            .anyMatch(archiveType -> archiveType != ArchiveType.ARCHIVE_V3);
    }

    @Override
    public synchronized PlanNetworkUpdatedEvent updatePlans() {
        // This copy is taken before cachePlans changes allPlans, so the differences below compare
        // the old set with the new one.
        final Set<PlanUid> previousPlans = getCachedPlans();
        cachePlans();

        // Remove plans that are gone
        final Sets.SetView<PlanUid> removed = Sets.difference(previousPlans, allPlans);
        // Data for a removed plan is dropped both from memory and from local storage.
        for (final PlanUid planUid : removed) {
            log.debug("Removing planUid={}", planUid);
            planDatas.remove(planUid);
            localStorageService.planDataRemove(planUid);
        }

        // The not yet cached plans are the ones that were just added
        final Sets.SetView<PlanUid> added = Sets.difference(allPlans, previousPlans);
        // New plans have their stored data loaded right away instead of waiting for getPlanData.
        added.forEach(this::loadPlan);

        // Both views compare the two sets. For example, previous {1,2} and current {2,3} give
        // added {3} and removed {1}.
        return new PlanNetworkUpdatedEvent(added, removed);
    }

    /**
     * Caches the Set of all V3 plan UIDs, returned afterwards by {@link #getCachedPlans()}.
     */
    private synchronized void cachePlans() {
        // Called with no arguments, so it collects backup plans.
        final Set<PlanUid> planUids = getAllPlanUids();
        if (planUids.isEmpty()) {
            log.debug("No Backup Plans found requiring the V3 engine; nothing to cache");
        }
        // allPlans is rebuilt only when the hash of the new set differs from the cached hash.
        final int planUidsHashCode = planUids.hashCode();
        //dont create a new set of planUids if there is no change
        if (cachedPlansHashCode != planUidsHashCode) {
            log.info("Caching plans={}", planUids);
            allPlans.clear();
            allPlans.addAll(planUids);
            cachedPlansHashCode = planUidsHashCode;
        } else {
            log.debug("Caching not required, no change to plans={}", planUids);
        }
    }

    public synchronized Set<PlanUid> getCachedPlans() {
        // Returns a copy, so callers can iterate or change it outside the lock without affecting
        // the cache.
        return new HashSet<>(allPlans);
    }

    @Override
    public Optional<PlanUid> getPlanUidForBackupSetId(BackupSetId backupSetId) {
        // A null ID fails here before the model is queried.
        Objects.requireNonNull(backupSetId);
        return serviceModel.getSocialNetworkModel().getPlanUidForBackupSetId(backupSetId);
    }

    @Override
    public Optional<PlanUid> getPlanUidForBackupSetId(long sourceId, BackupSetId backupSetId) {
        // Same as the single-argument lookup, but the model is also given the source ID.
        Objects.requireNonNull(backupSetId);
        return serviceModel.getSocialNetworkModel().getPlanUidForBackupSetId(sourceId, backupSetId);
    }

    @Override
    public Optional<BackupSetId> getBackupSetIdForPlanUid(final PlanUid planUid) {
        Objects.requireNonNull(planUid);
        return serviceModel.getSocialNetworkModel().getBackupSetIdForPlanUid(planUid);
    }

    @Override
    public Optional<PlanUid> getDefaultPlanUid() {
        // The default plan is the one mapped to the default backup set ID.
        return getPlanUidForBackupSetId(BackupSetId.DEFAULT_ID);
    }

    @Override
    public JsonElement getDiagnostics() {
        final JsonObject diagObj = new JsonObject();
        diagObj.addProperty("DeviceGuid", getDeviceGuid().asPrimitive());
        // Uses -1 when there is no default plan.
        diagObj.addProperty("DefaultPlanUid", getDefaultPlanUid().map(AbstractGuid::asPrimitive).orElse(-1L));
        diagObj.addProperty("IsNetworkUsingV3", isNetworkUsingV3());
        final JsonObject backupPlanCollection = new JsonObject();
        // Each plan reported here may be loaded lazily through getPlanData inside
        // collectScanStats.
        for (PlanUid planUid : getAllPlanUids(PlanType.BACKUP)) {
            collectScanStats(backupPlanCollection, planUid);
        }
        diagObj.add("BackupPlans", backupPlanCollection);
        return diagObj;
    }

    private void collectScanStats(final JsonObject backupPlanCollection, PlanUid planUid) {
        final JsonObject planItems = new JsonObject();
        // ScanStats is null when the plan has no loaded data.
        planItems.add("ScanStats", JsonUtil.toJson(getPlanData(planUid).map(PlanData::getScanStats).orElse(null)));
        // getPlanData is called a second time here and may try again to load a plan that failed to
        // load the first time.
        planItems.addProperty("UserExcludeHash", getPlanData(planUid).map(PlanData::getUserExcludesHash).map(ByteArray::asHex).orElse(null));
        planItems.addProperty("BackupSetId", getBackupSetIdForPlanUid(planUid).map(AbstractGuid::asPrimitive).orElse(null));
        planItems.add("Destinations", JsonUtil.toJsonFromGuidCollection(getDestinationsForPlan(planUid)));
        // Each plan's entry is keyed by the string form of its UID.
        backupPlanCollection.add(planUid.toString(), planItems);
    }
}
