/*
 * Keeps the client's in-memory social network: users, computers, and target computer usages that
 * pair a source guid with a target guid. It also keeps two plan maps, one from backup set id to
 * plan uid and one from plan uid to target computer guids. Queries join this state with the
 * backup-set configuration read through the config provider: a backup set's configured
 * destinations are matched against usages to get target computers, and those are filtered by each
 * computer's available-target flag. Computers, users, usages and capacity results are guarded by
 * the instance monitor, while each plan map is guarded by its own monitor. update, reset and the
 * provider update methods change state, and most getters return copies.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.TargetComputerUsagePlan;
import com.ixlatra.common.User;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.diagnostic.collectors.OshiCollector;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.net.ClientNetwork;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the authority provider by searching its own computer map for computers flagged as CPC
 * or provider authority, so authority answers change whenever update or reset changes that map.
 */
public class SocialNetworkModel extends Model implements IAuthorityProvider {

    private static final long serialVersionUID = 1120951742065627535L;

    protected static final Logger log = LoggerFactory.getLogger(SocialNetworkModel.class);
    /**
     * Used only as the username of the placeholder CPC user that buildSocialNetworkModel creates.
     */
    private static final String supportEmail = "support@vendor.example";

    // It is important to never share the contents of these collections.

    @Deprecated
    private final long myComputerId = -1;
    /**
     * Keyed by computer guid. updateComputer, addSpecialComputer and updateProviderComputers all
     * put by getGuid(), so a later computer with the same guid replaces the earlier one. Guarded
     * by the instance monitor.
     */
    private final Map<Long, Computer> computers = new HashMap<>();
    /**
     * Keyed by user id, which update takes from getUserId(); a second user with the same id
     * replaces the first.
     */
    private final Map<Integer, User> users = new HashMap<>();

    /**
     * A list, not a set: update appends without checking for an existing source/target pair, while
     * addSpecialTargetComputerUsage skips a pair that is already present. Lookups that scan it
     * return the first match in list order.
     */
    @GuardedBy("this") // For setter
    private final List<TargetComputerUsage> targetComputerUsages = new ArrayList<>();
    /**
     * Keyed by a guid, which log() labels as a destination guid. Not final so that init can
     * recreate it when it is null; updateCapacityResults merges into it.
     */
    private Map<Long, Boolean> capacityResults = new HashMap<>();

    /**
     * Only stored, returned and logged here; reset sets it back to 0.
     */
    private long socialNetworkDate;

    /**
    * There MUST only be one plan for each backup set.
    * This is a 1-to-1 (monogamous?) relationship so {@link com.google.common.collect.HashBiMap} is used.
    */
    private BiMap<Long, Long> backupSetIdPlanUids = HashBiMap.create();

    /**
     * List key is PlanUid value, value is set of target computer guids. Can be multiple
     * to accommodate CPC and DLT.
     */
    private Map<Long, Set<Long>> planUidDestinationIds = new HashMap<>();

    /**
     * Transient, so it is not serialized and is null after deserialization until init supplies it.
     * getBackupSetIds, getDestinationsForBackupSetId, hasDestinationsInUse and
     * buildSocialNetworkModel all dereference it.
     */
    private transient IServiceConfig configProvider;

    /**
    * This is made available and obfuscated, to prevent calling {@link #setPlanUidTargetComputerGuids(Map)} by accident within this class.
    */
    private Map<Long, Set<Long>> planUidTargetComputerGuids() {
        // Returns the live map, not a copy; every caller in this class locks on the returned
        // object before reading or changing it.
        return planUidDestinationIds;
    }

    /**
     * Leaves the config provider null; init must be called before any config-reading query.
     */
    SocialNetworkModel() {
    }

    public SocialNetworkModel(IServiceConfig configProvider) {
        this.configProvider = configProvider;
    }

    public void init(final IServiceConfig configProvider) {
        // Only fills a missing provider, so calling init on a model that already has one keeps the
        // existing provider.
        if (this.configProvider == null) {
            this.configProvider = configProvider;
        }

        // Recreates the maps that are null so later methods can lock on them and use them; maps
        // that already exist keep their contents.
        if (capacityResults == null) {
            capacityResults = new HashMap<>();
        }

        if (backupSetIdPlanUids == null) {
            backupSetIdPlanUids = HashBiMap.create();
        }
        if (planUidTargetComputerGuids() == null) {
            planUidDestinationIds = new HashMap<>();
        }
    }

    public long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    public void setSocialNetworkDate(final long socialNetworkDate) {
        this.socialNetworkDate = socialNetworkDate;
    }

    public synchronized boolean isEmpty() {
        // Either map being empty counts as empty, so a model with computers but no users makes
        // getMyComputer and getMyUser return null.
        return computers.isEmpty() || users.isEmpty();
    }

    /**
     * Returns downstream backup set id to planUid mapping
     */
    public BiMap<Long, Long> getBackupSetIdPlanUids() {
        // The copy is made while holding the map's lock, so callers get a consistent snapshot they
        // can change without touching the shared map.
        synchronized (backupSetIdPlanUids) {
            return HashBiMap.create(backupSetIdPlanUids);
        }
    }

    /**
    * Please know what you're doing when you use this setter.
    * In normal-cases, the setter to leverage is {@link #update(Collection, Collection, Collection, boolean)}.
    * @param backupSetIdPlanUids backupSetId planUid mapping <b>which cannot contain duplicate planUids</b>
    */
    public void setBackupSetIdPlanUids(Map<Long, Long> backupSetIdPlanUids) {
        // A null argument fails here, before the existing mapping is cleared.
        Objects.requireNonNull(backupSetIdPlanUids);
        synchronized (this.backupSetIdPlanUids) {
            // Clearing and refilling happen under one lock, so readers that lock the same map
            // never see a half-replaced mapping. If the input maps two backup set ids to one
            // planUid, HashBiMap throws IllegalArgumentException during putAll, after the clear,
            // leaving only the entries put before the duplicate.
            this.backupSetIdPlanUids.clear();
            this.backupSetIdPlanUids.putAll(backupSetIdPlanUids);
        }
    }

    /**
     * Gets a copy of the key planUid value target destinationGuids set
     * @return PlanUid to set of Target Computer Guids / DestinationGuids map
     */
    public Map<Long, Set<Long>> getPlanUidTargetComputerGuids() {
        synchronized (planUidTargetComputerGuids()) {
            // The copy is shallow: the outer map is new, but each value set is the same object
            // held in the shared map.
            return new HashMap<>(planUidTargetComputerGuids());
        }
    }

    public Optional<TargetComputerUsage> getTargetComputerUsageForBackupSetTargetComputerPair(final BackupSetId backupSetId, final ComputerGuid targetComputerGuid) {
        // find all destinations for the backupSet of the targetComputer
        // for each of those destinations, get all targetComputerUsages
        // for each of those targetComputerUsages, return if the targetComputerUsage.destinationGuid is the same
        // Optional.empty otherwise

        // first find all the destinationGuids for the backupSetId
        final Set<DestinationGuid> destinationGuids = getDestinationsForBackupSetId(backupSetId);

        // The ComputerGuid is treated as a raw number here so that it can be compared with both
        // the usage's destination guid and its target guid.
        final long requestedTargetComputerGuid = targetComputerGuid.asPrimitive();

        // Returns early unless the backup set's configuration lists this number as a destination.
        // For example, a backup set configured with destinations {7, 9} asked about 12 returns
        // empty without scanning any usage.
        if (!destinationGuids.contains(DestinationGuid.of(requestedTargetComputerGuid))) {
            log.debug("backupSetId={} is not associated with requestedTargetComputerGuid={}, destinationGuids={}", backupSetId, requestedTargetComputerGuid, destinationGuids);
            return Optional.empty();
        }

        final List<TargetComputerUsage> tcus = getTargetComputerUsages();
        // Scans a copy in list order and returns the first match, so when several usages qualify,
        // the one added earliest wins.
        for (final TargetComputerUsage tcu : tcus) {
            // match directly based on destination of tcu and provided destination
            if (null != tcu.getDestinationGuid()) {
                // CPC TCC is null, DLT/P2P is not
                if (tcu.getDestinationGuid() == requestedTargetComputerGuid) {
                    log.debug("Found TargetComputerUsage match with destinationGuid={}, tcu={}", requestedTargetComputerGuid, tcu);
                    return Optional.of(tcu);
                }
            }
            // match based on the providedDestination being actually a targetComputerGuid and destinationGuid not existing
            else {
                // Usages without a destination guid are matched on their target guid instead,
                // because the requested number can be a target computer guid.
                if (tcu.getTargetGuid() == requestedTargetComputerGuid) {
                    log.debug("Found TargetComputerUsage match with targetGuid={}, tcu={}", requestedTargetComputerGuid, tcu);
                    return Optional.of(tcu);
                }
            }
            // no match see next tcu
            log.trace("  requestedTargetComputerGuid={} does not match destination or target for tcu={}", requestedTargetComputerGuid, tcu);
        }
        // Reached only when the backup set does list the destination but no usage carries it as a
        // destination or target guid.
        log.debug("No TargetComputerUsage found with backupSetId={} and targetComputerguid={}. targetComputerUsages={}", backupSetId, targetComputerGuid, tcus);
        return Optional.empty();
    }

    /**
     * A usage qualifies when either its destination guid or its target guid equals the argument,
     * and in both cases the usage's target guid is returned. For example, for destination 7 with
     * usages {destination 7, target 12} and {no destination, target 7}, the result is {12, 7},
     * minus any target that is unknown or not available.
     */
    public Set<ComputerGuid> getBackupTargetComputersForDestination(final DestinationGuid destinationGuid) {
        final Set<ComputerGuid> targetComputers = new HashSet<>();
        for (final TargetComputerUsage tcu : getTargetComputerUsages()) {
            // match directly based on destination of tcu and provided destination
            if ((tcu.getDestinationGuid() != null && tcu.getDestinationGuid() == destinationGuid.asPrimitive()) ||
                tcu.getTargetGuid() == destinationGuid.asPrimitive()) {
                // The target-guid match only adds a debug line; the usage is still handled the
                // same way as a destination match.
                if (tcu.getTargetGuid() == destinationGuid.asPrimitive()) {
                    log.debug("Interpreting provided destination {} as a targetComputerGuid", destinationGuid.asPrimitive());
                }
                // Unknown guids also fail here, because isAvailableBackupTarget returns false when
                // the computer map has no entry.
                if (!isAvailableBackupTarget(ComputerGuid.of(tcu.getTargetGuid()))) {
                    log.trace("TCU is not available for backup skipping. {}", tcu);
                    continue;
                }

                final ComputerGuid computerGuid = ComputerGuid.of(tcu.getTargetGuid());
                targetComputers.add(computerGuid);
            }
        }
        if (targetComputers.isEmpty()) {
            log.debug("no valid TargetComputerGuids for destination {}", destinationGuid);
        }

        // A new mutable set on each call, possibly empty; callers treat empty as no usable target.
        return targetComputers;
    }

    /**
     * Each pair is resolved through getBackupTargetComputersForBackupSetAndDestination, so a
     * destination that the backup set's config does not list contributes nothing.
     */
    public Map<BackupSetId, Set<ComputerGuid>> getBackupSetBackupTargetComputerPairsForBackupSetDestinationPairs(final Map<BackupSetId, Set<DestinationGuid>> backupSetDestinationPairs) {
        final Map<BackupSetId, Set<ComputerGuid>> backupSetTargetPairs = new HashMap<>();
        for (final BackupSetId backupSetId : backupSetDestinationPairs.keySet()) {
            for (final DestinationGuid destinationGuid : backupSetDestinationPairs.get(backupSetId)) {
                final Set<ComputerGuid> targetComputers = getBackupTargetComputersForBackupSetAndDestination(backupSetId, destinationGuid);
                // Backup sets whose destinations give no targets are left out of the result
                // instead of being mapped to an empty set.
                if (targetComputers.isEmpty()) {
                    continue;
                }
                // Sets from several destinations of one backup set are merged into one set, so a
                // target shared by two destinations appears once.
                backupSetTargetPairs.putIfAbsent(backupSetId, new HashSet<>());
                backupSetTargetPairs.get(backupSetId).addAll(targetComputers);
            }
        }
        return backupSetTargetPairs;
    }

    // map backupsets to targets even if the backupset IS NOT a candidate for backup
    public Map<BackupSetId, Set<ComputerGuid>> getBackupSetBackupTargetComputerPairsForDestination(final DestinationGuid destinationGuid) {
        // Reads the backup-set configuration once, then re-reads it per backup set in the filter;
        // a backup set qualifies only when its own configuration lists this destination.
        final Set<BackupSetId> backupSetIds = getBackupSetIds();
        final Set<BackupSetId> filteredBackupSetIds = backupSetIds.stream()
                .filter(backupSetId -> getDestinationsForBackupSetId(backupSetId).contains(destinationGuid))
                .collect(Collectors.toSet());

        if (filteredBackupSetIds.isEmpty()) {
            log.debug("No backupSetIds for destination {}", destinationGuid);
            return Collections.emptyMap();
        }

        // Targets depend only on the destination, so they are computed once rather than per backup
        // set.
        final Set<ComputerGuid> targetComputers = getBackupTargetComputersForDestination(destinationGuid);
        if (targetComputers.isEmpty()) {
            return Collections.emptyMap();
        }

        // One immutable set is shared as the value for every backup set, so callers cannot add to
        // it and a change for one key cannot affect the others.
        final ImmutableSet<ComputerGuid> immutableTargetComputers = ImmutableSet.copyOf(targetComputers);

        // map each backupSetId to the same set of backup targets
        return filteredBackupSetIds.stream().collect(Collectors.toMap(backupSetId -> backupSetId, backupSetId -> immutableTargetComputers));
    }

    // return backup target computers for a specific backupset. This is necessary because not all backups are eligble for
    // all targets even if they share a destination (like cpc).
    public Set<ComputerGuid> getBackupTargetComputersForBackupSetAndDestination(final BackupSetId backupSetId, final DestinationGuid destinationGuid) {
        // Returns empty when the backup set's configuration does not list the destination;
        // otherwise the result equals getBackupTargetComputersForDestination for that destination.
        final Set<DestinationGuid> destinationGuids = getDestinationsForBackupSetId(backupSetId);
        final Set<ComputerGuid> targetComputerGuids = new HashSet<>();
        for (final DestinationGuid destination : destinationGuids) {
            if (destination.equals(destinationGuid)) {
                final Set<ComputerGuid> targetComputers = getBackupTargetComputersForDestination(destination);
                targetComputerGuids.addAll(targetComputers);
            }
        }
        return targetComputerGuids;
    }

    public Set<BackupSessionId> getBackupSessionIdsForBackupSetAndComputer(final BackupSetId backupSetId, final ComputerGuid computerGuid) {
        final Set<BackupSessionId> backupSessions = new HashSet<>();

        // Without a plan for the backup set no session id can be built, so the method returns an
        // immutable empty set.
        final Optional<PlanUid> planOptional = getPlanUidForBackupSetId(backupSetId);
        if (planOptional.isEmpty()) {
            log.debug("No valid plan for BackupSetId, {}", backupSetId);
            return Collections.emptySet();
        }

        final PlanUid plan = planOptional.get();

        // An empty archive type makes the filter accept usages of every archive type, so all
        // usages targeting this computer are checked.
        final Set<TargetComputerUsage> targetComputerUsages = getTargetComputerUsagesForTargetComputer(computerGuid, Optional.empty());
        for (TargetComputerUsage targetComputerUsage : targetComputerUsages) {
            final Set<PlanUid> tcuPlans = targetComputerUsage.getPlanUids();
            // Only usages that carry the backup set's plan can hold a session for it.
            if (!tcuPlans.contains(plan)) {
                continue;
            }

            // the destinationGuid will be null for CPC destinations
            final Long destinationGuidPrimitive = targetComputerUsage.getDestinationGuid();
            final Optional<DestinationGuid> destinationGuid = DestinationGuid.ofNullable(destinationGuidPrimitive);
            // Usages without a destination guid are skipped because a session id needs one.
            if (destinationGuid.isEmpty()) {
                log.debug("TCU is missing destinationGuid. {}", targetComputerUsage);
                continue;
            }

            // A session is identified by the plan and destination pair; the set drops duplicates
            // when two usages give the same pair.
            final BackupSessionId backupSessionId = new BackupSessionId(plan, destinationGuid.get());
            backupSessions.add(backupSessionId);
        }
        return backupSessions;
    }

    public Set<ComputerGuid> getBackupTargetComputersForPlanUid(final PlanUid planUid) {
        synchronized (planUidTargetComputerGuids()) {
            // hasPlanUid only decides which debug line is written; both branches return an
            // immutable empty set.
            if (!planUidTargetComputerGuids().containsKey(planUid.asPrimitive())) {
                if (hasPlanUid(planUid)) {
                    log.debug("No target computers for plan {}", planUid);
                } else {
                    log.debug("Invalid planUid {}", planUid);
                }

                return Collections.emptySet();
            }

            // Each stored raw guid is wrapped as a ComputerGuid and kept only if its computer is
            // known and is an available target, all while the plan map's lock is held.
            return planUidTargetComputerGuids().get(planUid.asPrimitive()).stream()
                    .map(ComputerGuid::of)
                    .filter(this::isAvailableBackupTarget)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Backup set ids come from a set, so toMap never meets a duplicate key; backup sets without
     * targets are mapped to an empty set.
     */
    public Map<BackupSetId, Set<ComputerGuid>> getBackupSetBackupTargetComputerPairs() {
        final Set<BackupSetId> backupSetIds = getBackupSetIds();

        return backupSetIds.stream()
                .collect(Collectors.toMap(backupSetId -> backupSetId, this::getBackupTargetComputersForBackupSetId));
    }

    public Set<ComputerGuid> getBackupTargetComputersForBackupSetId(final BackupSetId backupSetId) {
        final Set<DestinationGuid> destinations = getDestinationsForBackupSetId(backupSetId);
        // A backup set absent from the configuration also ends here, since it has no destinations.
        if (destinations.isEmpty()) {
            log.debug("No destinations for backupSetId {}", backupSetId);
            return Collections.emptySet();
        }

        // Unions the targets of every configured destination, so a target reached through two
        // destinations appears once.
        return destinations.stream()
                .map(this::getBackupTargetComputersForDestination)
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
    }

    public Set<BackupSetId> getBackupSetIds() {
        // Reads the current configuration on every call, with no caching, so results follow
        // configuration changes right away.
        return configProvider.getConfig().getServiceBackupConfig().getBackupConfig().getBackupSetsConfigMap()
                .values().stream().map(BackupSetConfig::getId).map(BackupSetId::of).collect(Collectors.toSet());
    }

    private boolean isAvailableBackupTarget(final ComputerGuid computerGuid) {
        // Reads the computer map directly, so the result reflects the latest update or reset.
        final Computer targetComputer = computers.get(computerGuid.asPrimitive());
        if (targetComputer == null) {
            log.debug("Invalid target computer found. {}", computerGuid);
            return false;
        }
        return targetComputer.isAvailableTarget();
    }

    private Set<DestinationGuid> getDestinationsForBackupSetId(final BackupSetId backupSetId) {
        // Each call walks the whole backup-set configuration; nothing is cached.
        final List<BackupSetConfig> backupSetConfigs = configProvider.getConfig().getServiceBackupConfig().getBackupConfig()
                .getBackupSetsConfigMap().values();
        final HashSet<DestinationGuid> destinationGuids = new HashSet<>();
        for (final BackupSetConfig backupSetConfig : backupSetConfigs) {
            final Long backupSetIdPrimitive = backupSetConfig.getId();
            // Every config entry with this id contributes its destinations, so duplicated entries
            // give the union of their destinations.
            if (!(backupSetIdPrimitive == backupSetId.asPrimitive())) {
                continue;
            }
            for (final DestinationConfig destinationConfig : backupSetConfig.destinations.values()) {
                destinationGuids.add(DestinationGuid.of(destinationConfig.getId()));
            }
        }
        return destinationGuids;
    }

    public boolean hasBackupSetTargetComputerPair(final BackupSetId backupSetId, final ComputerGuid targetComputerGuid) {
        // Uses the same availability filtering as getBackupTargetComputersForBackupSetId, so a
        // configured but unavailable target returns false.
        final Set<ComputerGuid> targetComputers = getBackupTargetComputersForBackupSetId(backupSetId);
        for (final ComputerGuid targetComputer : targetComputers) {
            if (targetComputer.equals(targetComputerGuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience call for implicit lookup of the only sourceComputer that could be present
     */
    public Optional<PlanUid> getPlanUidForBackupSetId(final BackupSetId backupSetId) {
        // Fails on a null id before any lock is taken.
        Objects.requireNonNull(backupSetId);
        Long planUidValue = null;
        synchronized (backupSetIdPlanUids) {
            // The getter locks the same map again, which Java allows because monitors are
            // reentrant, and returns a full copy only for a single lookup.
            final Map<Long, Long> bsToPlanUid = getBackupSetIdPlanUids();
            planUidValue = bsToPlanUid.get(backupSetId.asPrimitive());
        }

        if (planUidValue == null) {
            return Optional.empty();
        } else {
            return Optional.of(PlanUid.of(planUidValue));
        }
    }

    /**
     * Matches the source guid through the usages' plans, not through the backup-set-to-plan map,
     * and returns the first plan found whose backup set id is present and equal.
     */
    public Optional<PlanUid> getPlanUidForBackupSetId(final Long sourceComputer, final BackupSetId backupSetId) {
        Objects.requireNonNull(sourceComputer);
        Objects.requireNonNull(backupSetId);
        // Given a source computer and a backupSetId, find the corresponding planUid
        final List<TargetComputerUsage> tcus = getTargetComputerUsages();
        for (TargetComputerUsage tcu : tcus) {
            if (sourceComputer.equals(tcu.getSourceGuid())) {
                List<TargetComputerUsagePlan> plans = tcu.getPlans();
                for (TargetComputerUsagePlan plan : plans) {
                    if (plan.getBackupSetId().isPresent() && plan.getBackupSetId().get().equals(backupSetId)) {
                        return Optional.of(plan.getPlanUid());
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Determine which plans are configured for a source/target combo.
     *
     * Guaranteed to have non-null return value.
     *
     * @param sourceComputer source end computer; DLT source being a CPC destination or friendship
     * @param targetGuid target end computer
     * @return set of planUids associated with this source/target combo
     */
    public Set<PlanUid> getPlanUidsForSourceAndTarget(final long sourceComputer, final long targetGuid) {
        // Starts empty and is returned even when nothing matches, which is why the result is never
        // null.
        final Set<PlanUid> planUids = new HashSet<>();

        final List<TargetComputerUsage> tcus = getTargetComputerUsages();
        // Every usage with exactly this source and target contributes all of its plans, and the
        // set removes repeated plan uids.
        for (TargetComputerUsage tcu : tcus) {
            if (sourceComputer == tcu.getSourceGuid()) {
                if (targetGuid == tcu.getTargetGuid()) {
                    List<TargetComputerUsagePlan> plans = tcu.getPlans();
                    for (TargetComputerUsagePlan plan : plans) {
                        planUids.add(plan.getPlanUid());
                    }
                }
            }
        }
        return planUids;
    }

    public Optional<BackupSetId> getBackupSetIdForPlanUid(final PlanUid planUid) {
        // Fails on a null plan uid before any lookup.
        Objects.requireNonNull(planUid);

        Long bsIdValue = null;
        synchronized (getTargetComputerUsages()) {
            final BiMap<Long, Long> bsToPlanUid = getBackupSetIdPlanUids();
            // The inverse view works because the map is bidirectional, so each plan uid maps back
            // to at most one backup set id; an unknown plan uid gives null, which ofNullable turns
            // into empty.
            bsIdValue = bsToPlanUid.inverse().get(planUid.asPrimitive());
        }

        return BackupSetId.ofNullable(bsIdValue);
    }

    /**
     * @param planUidTargetComputerGuids value to overwrite this class' map of PlanUids to TargetComputerGuid
     */
    public void setPlanUidTargetComputerGuids(final Map<Long, Set<Long>> planUidTargetComputerGuids) {
        // A null argument fails here, before the existing mapping is cleared.
        Objects.requireNonNull(planUidTargetComputerGuids);
        synchronized (planUidTargetComputerGuids()) {
            // Clearing and refilling happen under one lock, so readers that lock the same map
            // never see a partial mapping; the value sets are stored as given.
            planUidTargetComputerGuids().clear();
            planUidTargetComputerGuids().putAll(planUidTargetComputerGuids);
        }
    }

    public Set<PlanUid> getPlanUidsForTargetComputer(ComputerGuid targetComputerGuid) {
        Long targetComputerValue = targetComputerGuid.asPrimitive();
        Set<PlanUid> planUids = new HashSet<>();

        // Iterates a copy taken under the map's lock, so later updates do not affect this loop. A
        // plan appears once even if its set contains the target more than once.
        for (Map.Entry<Long, Set<Long>> entry : getPlanUidTargetComputerGuids().entrySet()) {
            Long planUid = entry.getKey();
            Set<Long> targets = entry.getValue();

            if (targets.contains(targetComputerValue)) {
                planUids.add(PlanUid.of(planUid));
            }
        }

        return planUids;
    }

    /**
     * Synchronized with every writer of the computer map, so the search cannot overlap update or
     * reset.
     */
    public synchronized Computer getMyComputer() {
        if (isEmpty()) {
            return null;
        } else {
            // Takes the first computer flagged as self; map iteration order decides which one if
            // several are flagged.
            Optional<Computer> myComputer = computers.values().stream()
                .filter(Computer::isSelf)
                .findFirst();
            // A non-empty model without a self computer throws IllegalArgumentException here
            // instead of returning null.
            Preconditions.checkArgument(myComputer.isPresent(), "Social network should always have my computer.");
            return myComputer.get();
        }
    }

    public synchronized User getMyUser() {
        if (isEmpty()) {
            return null;
        } else {
            // Safe from null because isEmpty was just false and getMyComputer throws rather than
            // return null in that case.
            final Computer myComputer = getMyComputer();
            final User myUser = getUser(myComputer.getUserId());
            // Throws NullPointerException with this message when the self computer's user id has
            // no entry in the users map.
            Preconditions.checkNotNull(myUser, "Social network should always have my user.");
            return myUser;
        }
    }

    public synchronized User getUser(final int userId) {
        return users.get(userId);
    }

    public synchronized List<User> getUsers() {
        // Copies the values so callers can change the list without affecting the model.
        return new ArrayList<>(users.values());
    }

    public synchronized Computer getComputer(final long id) {
        return computers.get(id);
    }

    public synchronized List<Computer> getComputers() {
        // A fresh list on each call; getUserComputers relies on this when it removes elements from
        // the result.
        return new ArrayList<>(computers.values());
    }

    public synchronized Set<Computer> getAvailableDestinations(Optional<ArchiveType> archiveType) {
        // With an empty archive type every available target is returned; otherwise only computers
        // whose default archive type is that exact value.
        return computers.values().stream()
            .filter(Computer::isAvailableTarget)
            .filter(c -> computerUsesArchiveType(c, archiveType))
            .collect(Collectors.toSet());
    }

    public Set<TargetComputerUsage> getTargetComputerUsages(ComputerGuid deviceGuid, Optional<ArchiveType> archiveType) {
        // Selects by source guid, and getTargetComputerUsagesForTargetComputer selects by target
        // guid; both work on a copy of the usage list.
        return getTargetComputerUsages().stream()
            .filter(tcu -> tcu.getSourceGuid() == deviceGuid.asPrimitive())
            .filter(tcu -> computerUsesArchiveType(tcu, archiveType))
            .collect(Collectors.toSet());
    }

    private Set<TargetComputerUsage> getTargetComputerUsagesForTargetComputer(ComputerGuid targetComputerGuid, Optional<ArchiveType> archiveType) {
        return getTargetComputerUsages().stream()
            .filter(tcu -> tcu.getTargetGuid() == targetComputerGuid.asPrimitive())
            .filter(tcu -> computerUsesArchiveType(tcu, archiveType))
            .collect(Collectors.toSet());
    }

    // Test if the computer uses the given archive type. Returns true if the archive type is empty.
    private boolean computerUsesArchiveType(Computer c, Optional<ArchiveType> archiveType) {
        // The types are compared with ==, which works here because ArchiveType values are compared
        // by identity.
        return archiveType
            .map(type -> c.getDefaultArchiveType() == type)
            .orElse(true);
    }

    private static boolean computerUsesArchiveType(TargetComputerUsage tcu, Optional<ArchiveType> archiveType) {
        // Same rule as the Computer overload, but it compares the usage's own archive type.
        return archiveType
            .map(type -> tcu.getArchiveType() == type)
            .orElse(true);
    }

    public synchronized boolean hasDestinationsInUse() {
        // Reads the backup-set configuration through its public fields each call.
        final BackupSetsConfigMap sets = configProvider.getConfig().serviceBackup.backup.backupSets;
        for (final Computer c : computers.values()) {
            if (sets.isDestination(c.getGuid())) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasRemotePeersInUse(final long myGuid) {
        // check for any peer computer that is in use as source or target
        for (final Computer c : computers.values()) {
            // Child and server computers are skipped, so only plain peers count in this first
            // check.
            if (!c.isChild() && !c.isServer()) {
                final boolean inUse = c.isTarget() || c.isSource();
                if (inUse) {
                    return true;
                }
            }
        }
        // also, at the very least, check for any target other than yourself
        if (myGuid > 0) {
            for (final TargetComputerUsage usage : getTargetComputerUsages()) {
                // Any usage whose source is not this guid counts, whatever its target is.
                if (usage.getSourceGuid() != myGuid) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized List<Computer> getUserComputers(final int userId) {
        // The copy from getComputers is filtered in place, so the model's map is untouched.
        final List<Computer> computersList = getComputers();
        computersList.removeIf(computer -> computer.getUserId() != userId);
        return computersList;
    }

    public synchronized Computer getCPC() {
        // There should always be one CPC.
        for (final Computer c : computers.values()) {
            // Returns the first CPC found in map order.
            if (c.isCpc()) {
                return c;
            }
        }
        // The assert only fires when assertions are enabled; otherwise the method returns null,
        // which callers such as isPrivateAuthority check for.
        assert false : "There should always be a central authority.";
        return null; // getting here is bad
    }

    @Override
    public Computer getPrivateAuthority() {
        return getCPC();
    }

    @Override
    public Computer getAuthorityByGuid(final long guid) {
        // Loops over a copy; a computer with the guid that is neither CPC nor provider authority
        // gives null, the same as an unknown guid.
        for (final Computer c : getComputers()) {
            if (c.getGuid() == guid) {
                if (c.isCpc() || c.isProviderAuthority()) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isPrivateAuthority(final long guid) {
        final Computer cpc = getCPC();
        // Also false when the model has no CPC, including right after reset before a rebuild.
        return cpc != null && cpc.getGuid() == guid;
    }

    public synchronized List<TargetComputerUsage> getTargetComputerUsages() {
        // A copy, so callers can iterate it without holding the lock, and every scan in this class
        // works on it.
        return new ArrayList<>(targetComputerUsages);
    }

    public synchronized TargetComputerUsage getTargetComputerUsage(final long srcGuid, final long tgtGuid) {
        // Returns the first usage in list order with this exact source and target pair, or null.
        for (final TargetComputerUsage usage : getTargetComputerUsages()) {
            if (usage.getSourceGuid() == srcGuid && usage.getTargetGuid() == tgtGuid) {
                return usage;
            }
        }
        return null;
    }

    public synchronized void update(final Collection<User> usersList, final Collection<Computer> computersList, final Collection<TargetComputerUsage> targetComputerUsagesList, final boolean reset) {
        // With reset true everything is cleared first, including both plan maps and the hash
        // strategy registrations; with false the new data is merged into what is there.
        if (reset) {
            reset();
        }
        for (final User u : usersList) {
            log.trace("Adding user to model: user={}", u);
            users.put(u.getUserId(), u);
        }
        // Stays -1 when no computer in the list is flagged self, so only computers whose user id
        // is -1 would be marked as own.
        int myUserId = -1;
        for (final Computer c : computersList) {
            // The first self computer decides the owning user; later self computers are ignored.
            if (c.isSelf()) {
                myUserId = c.getUserId();
                break;
            }
        }
        // Runs after myUserId is known, because updateComputer marks each computer as own by
        // comparing user ids.
        for (final Computer c : computersList) {
            updateComputer(c, myUserId);
        }
        for (final TargetComputerUsage usage : targetComputerUsagesList) {
            // Appended without a duplicate check, so repeated calls without reset can leave the
            // same source/target pair in the list twice.
            targetComputerUsages.add(usage);
            // Registers the usage's hash strategy version under the source/target pair, so this
            // registry stays in step with the usage list; reset clears it.
            HashStrategyHandler.setHashStrategyVersionForBackupId(new BackupId(usage.getSourceGuid(), usage
                    .getTargetGuid()), usage.getArchiveHashStrategyVersion());
        }
    }

    private void updateComputer(final Computer c, final int myUserId) {
        // Null entries in the input list are ignored.
        if (c == null) {
            return;
        }
        // Overwrites the own flag on the passed object itself, not on a copy.
        c.setOwn(c.getUserId() == myUserId);
        computers.put(c.getGuid(), c);
    }

    synchronized void addSpecialComputer(final Computer c) {
        // Unlike updateComputer, the own flag is left as it is.
        computers.put(c.getGuid(), c);
    }

    synchronized void addSpecialTargetComputerUsage(final TargetComputerUsage u) {
        // Keyed on the source/target pair, so a second usage for an existing pair is dropped
        // instead of replacing the first.
        final TargetComputerUsage existing = getTargetComputerUsage(u.getSourceGuid(), u.getTargetGuid());
        if (existing == null) {
            targetComputerUsages.add(u);
        }
    }

    /**
     * Adds backupSetId and planUid pairs to the existing mapping.
     *
     * @param backupSetIdPlanUids The backupSetId and planUid pairs to ADD.
     */
    void addBackupSetIdPlanUids(final Map<Long, Long> backupSetIdPlanUids) {
        // Unlike setBackupSetIdPlanUids, existing pairs are kept; a backup set id already present
        // has its plan replaced.
        Objects.requireNonNull(backupSetIdPlanUids);

        synchronized (this.backupSetIdPlanUids) {
            // HashBiMap throws IllegalArgumentException if a plan uid is already bound to a
            // different backup set id.
            this.backupSetIdPlanUids.putAll(backupSetIdPlanUids);
        }
    }

    synchronized void updateProviderComputers(final long providerAuthorityGuid, final Collection<Computer> providerComputers) {
        // Make a hash of the Guids for provider destinations we still have
        final Set<Long> destGuids = new HashSet<>();
        for (final Computer c : providerComputers) {
            final Long destGuid = c.getGuid();
            if (destGuid != null) {
                destGuids.add(destGuid);
            }
        }
        // A snapshot taken before removal, so settings of removed computers can still be copied
        // onto their replacements below.
        final Map<Long, Computer> copy = new HashMap<>(computers);
        //
        // Remove computers that no longer exist for that provider. Unless the computer is a destination we are using. In which
        // case just clear the flag for a provider destination and make it not a target but keep it in the user's list of computers.
        for (final Iterator<Computer> iterator = computers.values().iterator(); iterator.hasNext();) {
            final Computer c = iterator.next();
            final Long provAuth = c.getProviderAuthorityGuid();
            if (provAuth != null && provAuth == providerAuthorityGuid) {
                // Removes every computer of this provider except a provider destination that the
                // new list no longer contains. For example, provider destination 5 absent from the
                // new list stays, while destination 6 present in it is removed and re-added below
                // from the new list.
                final boolean okToRemove = !c.isProviderDestination() || destGuids.contains(c.getGuid());
                if (okToRemove) {
                    iterator.remove();
                }
            }
        }
        for (final Computer c : providerComputers) {
            // The lookup uses the snapshot, so computers removed above still count as already
            // known.
            final Computer old = copy.get(c.getGuid());
            if (old != null) {
                // Preserve settings from the original (which we don't get back from the provider)
                c.setName(old.getName());
                c.setSerialNumber(old.getSerialNumber());
                c.setOsHostname(old.getOsHostname());
                c.setConnectedTimeInMillis(old.getConnectedTimeInMillis());
                c.setAvailableTarget(old.isAvailableTarget());
                c.setTarget(old.isTarget());
                c.setBlacklisted(old.isBlacklisted());
                c.setOfferedBytesOnTarget(old.getOfferedBytesOnTarget());
                // Keeps the provider destination flag from the old entry.
                if (old.isProviderDestination()) {
                    // Leave the computer in place for now even though it is no longer offered to us by the provider, but is still being used.
                    c.setProviderDestination(true);
                }
            } else {
                // We no longer are using this computer, clear the "assigned destination" and "target" flags.
                c.setProviderDestination(false);
                // A computer seen for the first time starts as not a destination and not a target.
                c.setAvailableTarget(false);
                c.setTarget(false);
            }
            // Add computers that are the authority or relay (cuz we don't store the provider's cpc to avoid conflict with our cpc)
            if (old != null || c.isProviderAuthority() || c.isRestoreServer()) {
                computers.put(c.getGuid(), c);
            }
        }
    }

    public synchronized void updateProviderUsages(final long providerAuthorityGuid, final Collection<TargetComputerUsage> providerUsages) {
        // Get a list of destGuids for this provider that we are using
        final Set<Long> myProviderDestGuids = getProviderDestinationGuidsBeingUsed(providerAuthorityGuid);
        // Get a list of destGuids from these new usages
        final Map<Long, TargetComputerUsage> theirDestGuids = new HashMap<>();
        for (final TargetComputerUsage pu : providerUsages) {
            final Long destGuid = pu.getDestinationGuid();
            // Provider usages without a destination guid are not indexed; they are still appended
            // at the end by addAll.
            if (destGuid != null) {
                theirDestGuids.put(destGuid, pu);
            }
        }

        for (final Iterator<TargetComputerUsage> iterator = targetComputerUsages.iterator(); iterator.hasNext();) {
            final TargetComputerUsage usage = iterator.next();
            final Long destGuid = usage.getDestinationGuid();
            // Usages without a destination guid are never removed or changed here.
            if (destGuid == null) {
                continue; // not a provider computer
            }
            // check to see if this old usage is included in the new usages, if not
            if (theirDestGuids.containsKey(destGuid)) {
                // The old usage is removed because the provider's usage for the same destination
                // replaces it after its plans are merged in.
                iterator.remove();
                final TargetComputerUsage theirUsage = theirDestGuids.get(destGuid);

                final List<TargetComputerUsagePlan> theirPlans = theirUsage.getPlans();
                final Set<PlanUid> theirPlanUids = theirUsage.getPlanUids();
                // Old plans whose plan uid the provider's usage lacks are appended, so locally
                // known plans survive the update.
                usage.getPlans().forEach(p -> {
                    if (theirPlanUids.contains(p.getPlanUid())) {
                        return;
                    }
                    theirPlans.add(p);
                });

                // Writes the merged list back on the provider's usage. An old usage whose
                // destination is no longer offered stays in the list; only the mount version of
                // destinations in use is cleared.
                theirUsage.setPlans(theirPlans);
            } else {
                // it is no longer being used
                if (myProviderDestGuids.contains(destGuid)) {
                    // clearing the mount version marks the usage for unmounting
                    usage.setMountVersionTx(null);
                }

            }
        }
        // add whatever we have left
        targetComputerUsages.addAll(providerUsages);
    }

    public synchronized Set<Long> getMyDestinationGuidsBeingUsed() {
        // Counts only computers that are servers, in use as targets and not provider destinations,
        // so provider destinations are reported separately by
        // getProviderDestinationGuidsBeingUsed.
        final Set<Long> destinationGuids = new HashSet<>();
        final Collection<Computer> computers = getComputers();
        for (final Computer c : computers) {
            if (c.isServer() && c.isTarget() && !c.isProviderDestination()) {
                destinationGuids.add(c.getGuid());
            }
        }
        return destinationGuids;
    }

    public synchronized Set<Long> getProviderDestinationGuidsBeingUsed(final long providerAuthorityGuid) {
        // Selects this provider's computers that are both provider destinations and in use as
        // targets.
        final Set<Long> providerDestinationGuids = new HashSet<>();
        final Collection<Computer> providerComputers = getProviderComputers(providerAuthorityGuid);
        for (final Computer c : providerComputers) {
            if (c.isProviderDestination() && c.isTarget()) {
                providerDestinationGuids.add(c.getGuid());
            }
        }
        return providerDestinationGuids;
    }

    public synchronized boolean isProviderAuthority(final long guid) {
        // First check for the authority itself
        for (final Computer c : getComputers()) {
            if (c.isProviderAuthority()) {
                if (c.getGuid() == guid) {
                    return true;
                }
                final Long pAGuid = c.getProviderAuthorityGuid();
                if (pAGuid != null && pAGuid == guid) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized boolean hasNullAddressProviderDestinations(final long providerAuthorityGuid) {
        // Checks only this provider's computers.
        final Collection<Computer> providerComputers = getProviderComputers(providerAuthorityGuid);
        return hasNullAddressDestinations(providerComputers);
    }

    /**
     * Package-level and static so the check can be run on any collection of computers.
     */
    static boolean hasNullAddressDestinations(final Collection<Computer> computers) {
        for (final Computer computer : computers) {
            if (computer.isServer() && computer.isTarget()) {
                final String address = computer.getAddress();
                // A null, empty or whitespace-only address all count as missing.
                if (StringUtils.isBlank(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized Collection<Computer> getProviderComputers(final long providerAuthorityGuid) {
        final List<Computer> providerComputers = new ArrayList<>();
        // Scans a copy of the computer map; computers without a provider authority guid are never
        // included.
        for (final Computer c : getComputers()) {
            final Long pAGuid = c.getProviderAuthorityGuid();
            if (pAGuid != null && pAGuid == providerAuthorityGuid) {
                providerComputers.add(c);
            }
        }
        return providerComputers;
    }

    public synchronized void updateCapacityResults(final Map<Long, Boolean> newResults) {
        // A null map is ignored rather than clearing anything.
        if (newResults == null) {
            return;
        }
        // Merges: keys in the new map overwrite, and keys absent from it keep their earlier
        // results.
        capacityResults.putAll(newResults);
    }

    public synchronized Map<Long, Boolean> getCapacityResults() {
        return new HashMap<>(capacityResults);
    }

    public synchronized void reset(final IdentityInfo identityInfo, final boolean authenticated) {
        // Both steps run under the instance monitor, so no other synchronized method sees the
        // model between the clear and the rebuild.
        reset();
        buildSocialNetworkModel(identityInfo, authenticated);
    }

    public boolean hasBackupSetId(final BackupSetId backupSetId) {
        synchronized (backupSetIdPlanUids) {
            // Answers from the configuration, not from the plan map whose lock is taken.
            return getBackupSetIds().contains(backupSetId);
        }
    }

    public boolean hasPlanUid(final PlanUid planUid) {
        synchronized (backupSetIdPlanUids) {
            // Looks among the map's values, so it tests whether any backup set has this plan.
            return backupSetIdPlanUids.containsValue(planUid.asPrimitive());
        }
    }

    public boolean hasDestination(final DestinationGuid destinationGuid) {
        // Starts from available targets of any archive type, then compares each one's derived
        // destination guid.
        final Set<Computer> availableDestinations = getAvailableDestinations(Optional.empty());
        return availableDestinations.stream()
                .map(this::getDestinationGuidForComputer)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .anyMatch(guid -> guid.equals(destinationGuid));
    }

    private Optional<DestinationGuid> getDestinationGuidForComputer(final Computer computer) {
        if (computer == null) {
            log.debugWithTraceStack("No computer provided", new NullPointerException());
            return Optional.empty();
        }

        // A computer with a destination guid always uses it; the peer-guid fallback below applies
        // only when it is missing.
        Long destinationGuidPrimitive = computer.getDestinationGuid();
        // The assumption is that for childPeer computers (discreet peers paired as an origin) use the peer guid as the destinationGuid for transitory context.
        if (destinationGuidPrimitive == null && null != computer.getParentGuid() && computer.getParentGuid().equals(getMyComputer().getGuid())) {
            // A child of this client's computer with no destination guid uses its own guid as the
            // destination guid.
            long peerId = computer.getGuid();
            log.debug("No destination Guid found. Using PeerId. peerId={} computer={}", peerId, computer);
            return DestinationGuid.ofNullable(peerId);
        }

        // Empty when the computer has no destination guid and the fallback does not apply.
        final Optional<DestinationGuid> destinationGuid = DestinationGuid.ofNullable(destinationGuidPrimitive);
        log.trace("Getting destination for computer={} destination={}", computer, destinationGuid);
        return destinationGuid;
    }

    public Map<BackupSetId, Set<DestinationGuid>> getV3BackupSetDestinationPairs() {
        // Only available targets whose default archive type is ARCHIVE_V3 and that have a
        // destination guid can appear in a pair.
        final Set<DestinationGuid> availableDestinations = getAvailableDestinations(Optional.of(ArchiveType.ARCHIVE_V3)).stream()
                .map(Computer::getDestinationGuid)
                .filter(Objects::nonNull)
                .map(DestinationGuid::of)
                .collect(Collectors.toSet());
        final Set<BackupSetId> backupSetIds = getBackupSetIds();
        final Map<BackupSetId, Set<DestinationGuid>> pairs = new HashMap<>();
        // Backup sets with no matching destination are left out of the result.
        for (final BackupSetId backupSetId : backupSetIds) {
            final Set<DestinationGuid> destinations = getDestinationsForBackupSetId(backupSetId);
            for (final DestinationGuid destination : destinations) {
                if (availableDestinations.contains(destination)) {
                    pairs.putIfAbsent(backupSetId, new HashSet<>());
                    pairs.get(backupSetId).add(destination);
                }
            }
        }
        return pairs;
    }

    private synchronized void reset() {
        // Only called from synchronized methods and is synchronized itself, so all fields are
        // cleared under the instance monitor.
        log.trace("Resetting SocialNetworkModel", new Object[] {});
        computers.clear();
        users.clear();
        targetComputerUsages.clear();
        capacityResults.clear();
        socialNetworkDate = 0;
        // Locks are taken in the order instance monitor, then plan map, the same order log() uses.
        synchronized (backupSetIdPlanUids) {
            backupSetIdPlanUids.clear();
        }
        synchronized (planUidTargetComputerGuids()) {
            planUidTargetComputerGuids().clear();
        }
        // Clears the hash strategy registrations that update made for each usage, keeping that
        // registry in step with the emptied usage list.
        HashStrategyHandler.clear();
    }

    private void buildSocialNetworkModel(final IdentityInfo identityInfo, final boolean authenticated) {
        // Fails fast with NullPointerException before anything is built, so the model stays
        // cleared when identity information is missing.
        Preconditions.checkNotNull(identityInfo);

        // social network with me user
        final User myUser = new User();
        final List<User> usersList = new ArrayList<>();
        // Uses whatever username a newly created User carries as its uid.
        myUser.setUserUid(myUser.getUsername());
        usersList.add(myUser);

        final List<Computer> computersList = new ArrayList<>();
        final List<TargetComputerUsage> targetComputerUsagesList = new ArrayList<>();

        // add me computer
        final ClientNetwork network = new ClientNetwork();
        final ILocation loc = configProvider.getConfig().getLocation();
        final long guid = identityInfo.getGuid();
        // The self computer gets the guid from the identity and the location from the current
        // configuration.
        final Computer myComputer = new Computer(guid, loc);
        myComputer.setSelf(true);
        myComputer.setName(network.getComputerName());
        myComputer.setSerialNumber(new OshiCollector().getComputerSerialNumber());
        myComputer.setOsHostname(network.getOsComputerName());
        // Links the self computer to the self user, so getMyUser can find that user through its
        // user id.
        myComputer.setUserId(myUser.getUserId());
        computersList.add(myComputer);

        // add CPC computer
        final AuthorityLocation authority = configProvider.getConfig().servicePeer.authority.getValue();
        // A placeholder CPC with a constant guid that is also set as its own authority guid below.
        final Computer cpc = new Computer(4200);
        cpc.setPlaceholder(true);
        cpc.setName("LorbeTec Central");
        // Authority may be absent; only non-blank addresses and a non-null transport key are
        // copied, so missing values leave the CPC's defaults.
        if (authority != null) {
            if (StringUtils.isNotBlank(authority.getFullAddress())) {
                cpc.setAddress(authority.getFullAddress());
            }
            if (StringUtils.isNotBlank(authority.getSecondaryAddress())) {
                cpc.setPublicAddress(authority.getSecondaryAddress());
            }
            if (authority.getTransportPublicKey() != null) {
                cpc.setTransportPublicKey(authority.getTransportPublicKey());
            }
        }
        cpc.setCpc(true);
        cpc.setAuthorityGuid(4200);
        // The CPC user built below takes this same id, which keeps getUser(cpc.getUserId())
        // resolvable.
        cpc.setUserId(1);
        // Marked available so it passes the isAvailableTarget filters used by destination queries.
        cpc.setAvailableTarget(true);
        computersList.add(cpc);

        // social network with CPC user
        final User cpcUser = new User();
        cpcUser.setUserId(cpc.getUserId());
        cpcUser.setNickname(cpc.getName());
        cpcUser.setUsername(supportEmail);
        cpcUser.setUserUid(String.valueOf(cpc.getUserId()));
        cpcUser.setOrgName(cpc.getName());
        usersList.add(cpcUser);

        // Passing true clears the model again before adding, and reset already ran, so the result
        // holds only the two users and two computers built here.
        update(usersList, computersList, targetComputerUsagesList, true);
        // Observers are told only after the model has been rebuilt.
        notifyObservers();
    }

    public void log() {
        log.info("SocialNetworkModel.socialNetworkDate={}", socialNetworkDate);

        Collection<User> copyUsers;
        Collection<Computer> copyComputers;
        List<TargetComputerUsage> copyUsages;
        Map<Long, Boolean> copyCapacities;
        Map<Long, Long> copyBackupSetIdPlanUids;
        Map<Long, Set<Long>> copyplanUidTargetComputerGuids;

        // create copies before logging so that I can release the lock
        synchronized (this) {
            copyUsers = new ArrayList<>(users.values());
            copyComputers = new ArrayList<>(computers.values());
            // getTargetComputerUsages already returns a copy and reenters the monitor already
            // held.
            copyUsages = new ArrayList<>(getTargetComputerUsages());
            copyCapacities = new HashMap<>();
            // The null check allows capacity results that were never initialized.
            if (capacityResults != null) {
                copyCapacities.putAll(capacityResults);
            }
            synchronized (backupSetIdPlanUids) {
                copyBackupSetIdPlanUids = new HashMap<>(backupSetIdPlanUids);
            }
            synchronized (planUidTargetComputerGuids()) {
                copyplanUidTargetComputerGuids = new HashMap<>(planUidTargetComputerGuids());
            }
        }

        // Every exception from logging is caught and logged as a warning, so logging never fails
        // the caller.
        try {
            log(copyUsers, copyComputers);
            for (final TargetComputerUsage t : copyUsages) {
                t.log();
            }
            for (final Long destGuid : copyCapacities.keySet()) {
                final Boolean hasCapacity = copyCapacities.get(destGuid);
                log.info("SocialNetworkModel.capacityResult: " + destGuid + "=" + hasCapacity);
            }
            for (final Long backupSetId : copyBackupSetIdPlanUids.keySet()) {
                final long planUid = copyBackupSetIdPlanUids.get(backupSetId);
                log.info("SocialNetworkModel.backupSetPlanUid: " + backupSetId + "=" + planUid);
            }
            for (final Long planUid : copyplanUidTargetComputerGuids.keySet()) {
                final Set<Long> targetComputers = copyplanUidTargetComputerGuids.get(planUid);
                for (final Long targetComputerGuid : targetComputers) {
                    log.info("SocialNetworkModel.planUidTargetComputerGuid: " + planUid + "=" + targetComputerGuid);
                }
            }
        } catch (final Throwable e) {
            // just trap
            log.warn(e.toString(), e);
        }
    }

    /**
     * Static so it can log collections that do not belong to this model; the self and CPC
     * computers are labeled so they are easy to find.
     */
    public static void log(final Collection<User> users, final Collection<Computer> computers) {
        try {
            for (final Computer c : computers) {
                if (c.isSelf()) {
                    log.info("SocialNetworkModel.computer(ME)=" + c);
                } else if (c.isCpc()) {
                    log.info("SocialNetworkModel.computer(CPC)=" + c);
                } else {
                    log.info("SocialNetworkModel.computer=" + c);
                }
            }
            for (final User u : users) {
                log.info("SocialNetworkModel.user=" + u);
            }

        } catch (final Throwable e) {
            // just trap
            log.warn(e.toString(), e);
        }
    }
}
