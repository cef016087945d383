/*
 * Pauses and resumes backups for backup sets, plans and destinations for a limited number of
 * minutes, answers whether a pause is permitted, and reports pause state for diagnostics. Each
 * public pause or resume entry point first checks its identifiers against the social network
 * model. It then expands them into a map from backup set to target computer GUIDs and passes that
 * map to one pause routine or one resume routine. Those routines group the pairs by archive type
 * and hand each group to a delegate that the factory creates for that type. Permission questions
 * go to the allowed delegate, and the service must be started before it receives changes to the
 * allowed pause types and rebroadcasts them to the UI.
 */
package com.renrilin.service.backup.pause;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.PauseBackupAllowedResponseMessage;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.identity.BackupSetType;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.backup.settings.EnginePauseSettings;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.backup.pause.delegate.IPauseBackupAllowedDelegate;
import com.renrilin.service.backup.pause.delegate.IPauseBackupDelegate;
import com.renrilin.service.backup.pause.delegate.IPauseBackupDelegateFactory;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs as a Guava idle service: start and stop only register and unregister with the event bus.
 * All other methods work on demand and keep no state beyond the injected collaborators.
 */
@AuthScope
public class PauseBackupService extends AbstractIdleService implements IAuthorizedService,
    IPauseBackupService, IEngineDiagResponder {

    private static final Logger log = LoggerFactory.getLogger(PauseBackupService.class);

    private final IServiceModel serviceModel;
    private final IPauseBackupAllowedDelegate pauseBackupAllowedDelegate;
    private final IPauseBackupDelegateFactory pauseBackupDelegateFactory;
    private final BackupService backupService;
    private final EventBus eventBus;
    private final UIController ui;

    /**
     * Pause-length limits that can change at runtime; both are read through getValue or
     * getDuration on every call, so the code never caches them.
     */
    @PropertyContainer
    public static class Config {
        /**
         * Upper bound for any caller-supplied duration; getDurationMinutes converts it to minutes,
         * so the default of 24 hours caps requests at 1440 minutes.
         */
        @Property(name = "backup.pause.duration.max.hours", defaultValue = "24", requiresRestart = false)
        @PropertyDescription("The maximum number of hours a BackupSession may be paused before it starts backing up again.")
        public static TimeProperty PAUSE_DURATION_MAX = TimeProperty.create(TimeUnit.HOURS);

        /**
         * Length used by each pause entry point that takes no explicit duration, 60 minutes by
         * default; explicit durations are never compared with it.
         */
        @Property(name = "backup.pause.duration.default.minutes", defaultValue = "60", requiresRestart = false)
        @PropertyDescription("The default number of minutes a BackupSession may be paused before it starts backing up again.")
        public static TimeProperty PAUSE_DURATION_DEFAULT = TimeProperty.create(TimeUnit.MINUTES);
    }

    @Inject
    public PauseBackupService(IServiceModel serviceModel,
                              IPauseBackupAllowedDelegate pauseBackupAllowedDelegate,
                              IPauseBackupDelegateFactory pauseBackupDelegateFactory,
                              BackupService backupService,
                              EventBus eventBus,
                              UIController ui) {
        this.serviceModel = serviceModel;
        this.pauseBackupAllowedDelegate = pauseBackupAllowedDelegate;
        this.pauseBackupDelegateFactory = pauseBackupDelegateFactory;
        this.backupService = backupService;
        this.eventBus = eventBus;
        this.ui = ui;
    }

    /**
     * Registration is what lets onSettingsChanged receive SettingsUpdateNotification events;
     * before startUp, no settings change reaches the UI.
     */
    @Override
    protected void startUp() throws Exception {
        eventBus.register(this);
    }

    /**
     * Unregistering stops further UI broadcasts once the service has stopped.
     */
    @Override
    protected void shutDown() throws Exception {
        eventBus.unregister(this);
    }

    /**
     * Ignores notifications that did not touch the allowed pause types. Otherwise it re-reads the
     * allowed set from the delegate, turns each type into its string key, and broadcasts the keys
     * to the UI.
     */
    @Subscribe
    public void onSettingsChanged(SettingsUpdateNotification event) {
        if (!event.hasSettingChanged(EnginePauseSettings.ALLOWED_PAUSE_TYPES)) {
            return;
        }

        final Set<BackupSetType> allowedTypes = getPauseBackupTypesAllowed();
        final Set<String> allowedTypesStrings = new HashSet<>();
        for (BackupSetType type : allowedTypes) {
            allowedTypesStrings.add(type.getKey());
        }

        log.debug("New setting received for backup set types allowed to be paused: {}", allowedTypesStrings);

        ui.sendBroadcast(new PauseBackupAllowedResponseMessage(allowedTypesStrings));
    }

    /**
     * A backup set unknown to the social network model yields an invalid-backup-set failure rather
     * than a false success; only known sets reach the delegate, whose boolean is wrapped as a
     * success.
     */
    @Override
    public PauseBackupResult<Boolean> isPauseBackupAllowed(final BackupSetId backupSetId) {

        final boolean hasBackupSetId = serviceModel.getSocialNetworkModel().hasBackupSetId(backupSetId);
        if (!hasBackupSetId) {
            log.debug("Pause not allowed, missing backupSetId={}", backupSetId);
            return PauseBackupResult.invalidBackupSetFailure(backupSetId);
        }

        final boolean result = pauseBackupAllowedDelegate.isPauseBackupAllowed(backupSetId);
        log.trace("Check if pause backup allowed for backupSetId={}, result={}", backupSetId, result);
        return PauseBackupResult.success(result);
    }

    /**
     * Two cases return an invalid-plan failure: the plan is unknown, or the plan is known but has
     * no backup set. Otherwise the answer is the delegate's verdict for the plan's backup set.
     */
    @Override
    public PauseBackupResult<Boolean> isPausePlanAllowed(final PlanUid planUid) {

        final boolean hasPlanUid = serviceModel.getSocialNetworkModel().hasPlanUid(planUid);
        if (!hasPlanUid) {
            log.debug("Pause not allowed, missing planUid={}", planUid);
            return PauseBackupResult.invalidPlanFailure(planUid);
        }

        final Optional<BackupSetId> backupSetId = serviceModel.getSocialNetworkModel().getBackupSetIdForPlanUid(planUid);
        if (backupSetId.isEmpty()) {
            log.info("No backupSet for plan={}", planUid);
            return PauseBackupResult.invalidPlanFailure(planUid);
        }

        final boolean result = pauseBackupAllowedDelegate.isPauseBackupAllowed(backupSetId.get());
        log.trace("Check if pause backup allowed for planUid={}, result={}", planUid, result);
        return PauseBackupResult.success(result);
    }

    @Override
    public Set<BackupSetType> getPauseBackupTypesAllowed() {
        final Set<BackupSetType> result = pauseBackupAllowedDelegate.getAllowedBackupSetTypes();
        log.trace("Getting pauseBackupTypesAllowed={}", result);
        return result;
    }

    /**
     * Pauses with the configured default length, so the zero-or-negative check and the maximum cap
     * applied to explicit durations are not run here.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> pauseAllBackups() {
        final Long durationMinutes = getDefaultDurationInMinutes();
        return pauseAllBackupsForDuration(durationMinutes);
    }

    /**
     * The catch reports the caller's original value, because the assignment never happens when
     * getDurationMinutes throws; for example, 0 or -5 returns an invalid-duration failure carrying
     * 0 or -5.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> pauseAllBackups(long durationMinutes) {
        try {
            durationMinutes = getDurationMinutes(durationMinutes);
        } catch (InvalidDurationException e) {
            return PauseBackupResult.invalidDurationFailure(durationMinutes);
        }
        return pauseAllBackupsForDuration(durationMinutes);
    }

    /**
     * Checking existence here gives an unknown set an invalid-backup-set failure that names it.
     * Without this check, pauseBackupSetsForDuration would filter the set out and return an empty
     * success.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> pauseBackupSet(final BackupSetId backupSetId) {

        final boolean hasBackupSetId = serviceModel.getSocialNetworkModel().hasBackupSetId(backupSetId);
        if (!hasBackupSetId) {
            return PauseBackupResult.invalidBackupSetFailure(backupSetId);
        }

        final Long durationMinutes = getDefaultDurationInMinutes();
        final Set<BackupSetId> backupSetIds = Collections.singleton(backupSetId);

        return pauseBackupSetsForDuration(backupSetIds, durationMinutes);
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> pauseBackupSet(final BackupSetId backupSetId, long durationMinutes) {
        final boolean hasBackupSetId = serviceModel.getSocialNetworkModel().hasBackupSetId(backupSetId);
        if (!hasBackupSetId) {
            return PauseBackupResult.invalidBackupSetFailure(backupSetId);
        }

        // The requested minutes are validated and capped at the configured maximum; for example,
        // 3000 with the 24-hour default becomes 1440, while 0 fails and reports the original
        // value.
        try {
            durationMinutes = getDurationMinutes(getDurationMinutes(durationMinutes));
        } catch (InvalidDurationException e) {
            return PauseBackupResult.invalidDurationFailure(durationMinutes);
        }

        final Set<BackupSetId> backupSetIds = Collections.singleton(backupSetId);

        return pauseBackupSetsForDuration(backupSetIds, durationMinutes);
    }

    /**
     * The model translates destination GUIDs into target computer GUIDs. When nothing matches,
     * only a debug line is written, and the empty map still flows to pauseBackupSetTargetPairs,
     * which reports success with an empty set. This path always uses the default duration and does
     * not run the allowed-to-pause filter applied in pauseBackupSetsForDuration.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> pauseBackupSetDestinationPairs(final Map<BackupSetId, Set<DestinationGuid>> backupSetDestinationPairs) {
        final SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        final Map<BackupSetId, Set<ComputerGuid>> backupSetTargetPairs = socialNetwork.getBackupSetBackupTargetComputerPairsForBackupSetDestinationPairs(backupSetDestinationPairs);
        if (backupSetTargetPairs.isEmpty()) {
            log.debug("No valid backup set target pairs for the provided backup set destination pairs. {}", backupSetDestinationPairs);
        }
        return pauseBackupSetTargetPairs(backupSetTargetPairs, getDefaultDurationInMinutes());
    }

    /**
     * Unknown plans fail at once. A known plan without a backup set is dropped later, which makes
     * pauseBackupSetsForDuration return an invalid-backup-sets failure with an empty set.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> pauseBackupForPlan(final PlanUid planUid) {
        final boolean hasPlanUid = serviceModel.getSocialNetworkModel().hasPlanUid(planUid);
        if (!hasPlanUid) {
            return PauseBackupResult.invalidPlanFailure(planUid);
        }

        final Long durationMinutes = getDefaultDurationInMinutes();

        return pauseBackupsForPlansAndDuration(Collections.singleton(planUid), durationMinutes);
    }

    @Override
    public PauseBackupResult<Set<BackupSetId>> pauseBackupForPlan(final PlanUid planUid, long durationMinutes) {
        final boolean hasPlanUid = serviceModel.getSocialNetworkModel().hasPlanUid(planUid);
        if (!hasPlanUid) {
            return PauseBackupResult.invalidPlanFailure(planUid);
        }

        try {
            durationMinutes = getDurationMinutes(durationMinutes);
        } catch (InvalidDurationException e) {
            return PauseBackupResult.invalidDurationFailure(durationMinutes);
        }

        return pauseBackupsForPlansAndDuration(Collections.singleton(planUid), durationMinutes);
    }

    /**
     * The destination existence check happens inside pauseBackupsForDestinationAndDuration, after
     * the default duration has been chosen.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> pauseBackupsForDestination(final DestinationGuid destinationGuid) {
        final Long durationMinutes = getDefaultDurationInMinutes();
        return pauseBackupsForDestinationAndDuration(destinationGuid, durationMinutes);
    }

    /**
     * The duration is validated before the destination is looked up, so a bad duration is reported
     * even for an unknown destination.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> pauseBackupsForDestination(final DestinationGuid destinationGuid, long durationMinutes) {
        try {
            durationMinutes = getDurationMinutes(durationMinutes);
        } catch (InvalidDurationException e) {
            return PauseBackupResult.invalidDurationFailure(durationMinutes);
        }
        return pauseBackupsForDestinationAndDuration(destinationGuid, durationMinutes);
    }

    /**
     * Non-forced resume of every backup set and target pair the model knows; the force flag is
     * passed unchanged to each delegate.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> resumeAllBackups() {
        return resumeAllBackups(false);
    }

    /**
     * An empty model yields success with an empty set rather than a failure, unlike the targeted
     * resume paths.
     */
    private PauseBackupResult<Set<BackupSetId>> resumeAllBackups(boolean force) {
        final SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        final Map<BackupSetId, Set<ComputerGuid>> backupSetTargetComputerPairs = socialNetwork.getBackupSetBackupTargetComputerPairs();

        if (backupSetTargetComputerPairs.isEmpty()) {
            log.info("No backupSet targetComputer pairs found");
            return PauseBackupResult.success(Collections.emptySet());
        }

        return resumeBackupForBackupSetAndTarget(backupSetTargetComputerPairs, force);
    }

    /**
     * Same traversal as resumeAllBackups, but with force set.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> forceResumeAllBackups() {
        return resumeAllBackups(true);
    }

    /**
     * Resumes a set on all of its target computers with force set; a set for which the model
     * returns no targets gives an invalid-backup-sets failure for that single id.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> resumeBackupsForBackupSet(final BackupSetId backupSetId) {
        final SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        final Set<ComputerGuid> targetComputers = socialNetwork.getBackupTargetComputersForBackupSetId(backupSetId);
        if (targetComputers.isEmpty()) {
            log.info("No target computers for backup set {}", backupSetId);
            return PauseBackupResult.invalidBackupSetsFailure(Collections.singleton(backupSetId));
        }

        final Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap = Collections.singletonMap(backupSetId, targetComputers);
        return resumeBackupForBackupSetAndTarget(backupSetTargetMap, true);
    }

    /**
     * Wraps the single pair in a one-entry map so it follows the same destination translation and
     * forced resume as the bulk method.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> resumeBackupForBackupSetAndDestination(final BackupSetId backupSetId, final DestinationGuid destinationGuid) {
        return resumeBackupForBackupSetDestinationPairs(Collections.singletonMap(backupSetId, Collections.singleton(destinationGuid)));
    }

    /**
     * When none of the destinations map to target computers, the failure lists every requested
     * backup set. If at least one pair maps, the success lists only the sets that mapped.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> resumeBackupForBackupSetDestinationPairs(final Map<BackupSetId, Set<DestinationGuid>> backupSetDestinationPairs) {
        final SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        final Map<BackupSetId, Set<ComputerGuid>> backupSetTargetPairs = socialNetwork.getBackupSetBackupTargetComputerPairsForBackupSetDestinationPairs(backupSetDestinationPairs);
        if (backupSetTargetPairs.isEmpty()) {
            log.info("No backup set target pairs to resume. backupSetDestinationPairs={}", backupSetDestinationPairs);
            return PauseBackupResult.invalidBackupSetsFailure(backupSetDestinationPairs.keySet());
        }

        return resumeBackupForBackupSetAndTarget(backupSetTargetPairs, true);
    }

    /**
     * A plan with no backup set fails as an invalid plan; otherwise it reuses the forced resume
     * for that set, including that path's no-targets failure.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> resumeBackupsForPlan(final PlanUid planUid) {
        final SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        final Optional<BackupSetId> backupSetId = socialNetwork.getBackupSetIdForPlanUid(planUid);
        if (backupSetId.isEmpty()) {
            log.info("No backupSets for plan {}", planUid);
            return PauseBackupResult.invalidPlanFailure(planUid);
        }

        return resumeBackupsForBackupSet(backupSetId.get());
    }

    /**
     * Returns an invalid-destination failure when no backup set uses the destination; that failure
     * carries a new DestinationGuid built from the primitive value.
     */
    @Override
    public PauseBackupResult<Set<BackupSetId>> resumeBackupsForDestination(final DestinationGuid destinationGuid) {
        final SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        final Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap = socialNetwork.getBackupSetBackupTargetComputerPairsForDestination(destinationGuid);
        if (backupSetTargetMap.isEmpty()) {
            log.info("No backupSets for target computer {}", destinationGuid);
            return PauseBackupResult.invalidDestinationFailure(DestinationGuid.of(destinationGuid.asPrimitive()));
        }

        return resumeBackupForBackupSetAndTarget(backupSetTargetMap, true);
    }

    /**
     * Builds a JSON object whose FileTodoStats array has one entry per to-do stats record across
     * all backup clients. Each entry gives the backup set id, the target GUID and whether the set
     * is paused, plus the backup set type when the delegate knows it.
     */
    @Override
    public JsonElement getDiagnostics() {
        // Generate a list of jsonObjects that represents the FileTodoStats
        final List<IBackupClient> backupClients = backupService.getBackupClients();
        final List<FileTodoStats> fileTodoStats = backupClients.stream()
            .flatMap(client -> client.getStats().getAllFileTodoStats().stream())
            .collect(Collectors.toList());
        final JsonArray jsonTodoStats = new JsonArray();
        for (final FileTodoStats fts : fileTodoStats) {
            final Optional<BackupSetType> type = pauseBackupAllowedDelegate.getBackupSetType(BackupSetId.of(fts.getBackupSetId()));
            final JsonObject obj = new JsonObject();
            obj.addProperty("BackupSetId", fts.getBackupSetId());
            obj.addProperty("TargetComputerGuid", fts.getTargetGuid());
            // A record counts as paused while time remains before it resumes; a remaining time of
            // zero or less reads as not paused.
            obj.addProperty("IsPaused", fts.getRemainingResumeInMillis() > 0);
            type.ifPresent(backupSetType -> obj.addProperty("BackupSetType", backupSetType.getKey()));
            jsonTodoStats.add(obj);
        }

        final JsonObject diagObj = new JsonObject();
        diagObj.add("FileTodoStats", jsonTodoStats);
        return diagObj;
    }

    /**
     * Groups pairs by archive type so that each delegate is created once per type and receives its
     * whole slice in one call. An empty map is only logged and returns success with no sets. The
     * returned set is the input's keys, so it also lists sets whose pairs sortByArchiveType
     * dropped for lacking usage data.
     */
    private PauseBackupResult<Set<BackupSetId>> resumeBackupForBackupSetAndTarget(final Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap, boolean force) {
        if (backupSetTargetMap.isEmpty()) {
            log.debug("No backup sets to resume");
        }

        log.trace("Resuming BackupSet Target pairs {}", backupSetTargetMap);
        final Map<ArchiveType, Map<BackupSetId, Set<ComputerGuid>>> archiveTypeBackupMap = sortByArchiveType(backupSetTargetMap);

        for (final Map.Entry<ArchiveType, Map<BackupSetId, Set<ComputerGuid>>> entry : archiveTypeBackupMap.entrySet()) {
            final ArchiveType archiveType = entry.getKey();
            final Map<BackupSetId, Set<ComputerGuid>> archiveBackupSetTargetMap = entry.getValue();
            final IPauseBackupDelegate delegate = pauseBackupDelegateFactory.create(archiveType);
            delegate.resumeBackups(archiveBackupSetTargetMap, force);
        }
        return PauseBackupResult.success(backupSetTargetMap.keySet());
    }

    /**
     * Rejects zero as well as negative values, then caps the rest at the maximum expressed in
     * minutes; for example, 90 stays 90, 5000 with the 24-hour default becomes 1440, and 0 throws.
     */
    private long getDurationMinutes(long durationMinutes) throws InvalidDurationException {
        if (durationMinutes <= 0) {
            throw new InvalidDurationException("Cannot handle a negative pause duration");
        }

        return Math.min(durationMinutes, PauseBackupService.Config.PAUSE_DURATION_MAX.getValue(TimeUnit.MINUTES));
    }

    /**
     * Exposes the default pause length as a Duration, read from the setting on each call.
     */
    @Override
    public Duration getDefaultDuration() {
        return PauseBackupService.Config.PAUSE_DURATION_DEFAULT.getDuration();
    }

    /**
     * The same default in minutes, which is the form every pause path passes to the delegates.
     */
    public Long getDefaultDurationInMinutes() {
        return PauseBackupService.Config.PAUSE_DURATION_DEFAULT.getValue(TimeUnit.MINUTES);
    }

    /**
     * Two cases return the invalid-destination result: a destination the model does not know, and
     * a known destination with no backup set and target pairs. The pairs then go straight to
     * pauseBackupSetTargetPairs without the allowed-to-pause filter.
     */
    private PauseBackupResult<Set<BackupSetId>> pauseBackupsForDestinationAndDuration(final DestinationGuid destinationGuid, final long durationMinutes) {
        SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        boolean hasDestination = socialNetwork.hasDestination(destinationGuid);
        if (!hasDestination) {
            return PauseBackupResult.invalidDestinationFailure(destinationGuid);
        }
        Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap = socialNetwork.getBackupSetBackupTargetComputerPairsForDestination(destinationGuid);
        if (backupSetTargetMap.isEmpty()) {
            log.info("No backupSets for target computer {}", destinationGuid);
            return PauseBackupResult.invalidDestinationFailure(DestinationGuid.of(destinationGuid.asPrimitive()));
        }

        return pauseBackupSetTargetPairs(backupSetTargetMap, durationMinutes);
    }

    /**
     * Plans without a backup set are silently dropped, and collecting into a set merges plans that
     * share one backup set; if every plan is dropped, the empty set leads to an
     * invalid-backup-sets failure.
     */
    private PauseBackupResult<Set<BackupSetId>> pauseBackupsForPlansAndDuration(final Set<PlanUid> planUids, final long durationMinutes) {
        final Set<BackupSetId> backupSetIds = planUids.stream()
            .map(serviceModel.getSocialNetworkModel()::getBackupSetIdForPlanUid)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toSet());

        return pauseBackupSetsForDuration(backupSetIds, durationMinutes);
    }

    /**
     * Only the set ids the allowed delegate lists are considered, and they are still re-checked
     * for existence and permission downstream.
     */
    private PauseBackupResult<Set<BackupSetId>> pauseAllBackupsForDuration(final long durationMinutes) {
        final Set<BackupSetId> backupSetIds = pauseBackupAllowedDelegate.getAllowedBackupSetIds();
        return pauseBackupSetsForDuration(backupSetIds, durationMinutes);
    }

    /**
     * Narrows the ids in three steps, each with its own empty outcome. Empty input is an
     * invalid-backup-sets failure, while no ids known to the model, or none allowed to pause, give
     * success with an empty set. Surviving ids are expanded to all their target computers and
     * paused. For example, ids {A, B}, where B is unknown and A is allowed with targets {T1, T2},
     * pause A on T1 and T2 and return {A}.
     */
    private PauseBackupResult<Set<BackupSetId>> pauseBackupSetsForDuration(final Set<BackupSetId> backupSetIds, final long durationMinutes) {
        if (backupSetIds.isEmpty()) {
            log.info("No backup sets to pause");
            return PauseBackupResult.invalidBackupSetsFailure(backupSetIds);
        }

        final Set<BackupSetId> validBackupSetIds = getValidBackupSetIds(backupSetIds);
        if (validBackupSetIds.isEmpty()) {
            log.info("No valid backupSetIds to pause {}", backupSetIds);
            return PauseBackupResult.success(validBackupSetIds);
        }

        final SocialNetworkModel socialNetworkModel = serviceModel.getSocialNetworkModel();
        final Set<BackupSetId> pauseableBackupSetIds = validBackupSetIds
            .stream()
            .filter(pauseBackupAllowedDelegate::isPauseBackupAllowed)
            .collect(Collectors.toSet());

        if (pauseableBackupSetIds.isEmpty()) {
            log.info("No pauseable backupSets to pause {}", validBackupSetIds);
            return PauseBackupResult.success(pauseableBackupSetIds);
        }

        // expand paused backup sets to targets
        final Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap = pauseableBackupSetIds.stream()
            .collect(Collectors.toMap(
                backupSetId -> backupSetId,
                socialNetworkModel::getBackupTargetComputersForBackupSetId));

        // The result lists every pauseable set, even one with no targets or whose pairs lack usage
        // data, because pauseBackupSetTargetPairs reports its map's keys; the keys come from a
        // set, so the toMap collector above meets no duplicate keys.
        PauseBackupResult<Set<BackupSetId>> result = pauseBackupSetTargetPairs(backupSetTargetMap, durationMinutes);
        log.trace("Paused backupSetIds={} for durationMinutes={}, result={}", backupSetIds, durationMinutes, result);

        return result;
    }

    /**
     * Keeps only the ids the model knows and logs each dropped one at debug level.
     */
    private Set<BackupSetId> getValidBackupSetIds(final Set<BackupSetId> backupSetIds) {
        final SocialNetworkModel socialNetworkModel = serviceModel.getSocialNetworkModel();

        return backupSetIds.stream()
            .filter(backupSetId -> {
                final boolean exists = socialNetworkModel.hasBackupSetId(backupSetId);
                if (!exists) {
                    log.debug("Invalid backupSetId {}", backupSetId);
                }
                return exists;
            })
            .collect(Collectors.toSet());
    }

    /**
     * Calls the archive-type delegate once per target computer of each set, so a set with three
     * targets gets three pause calls with the same minutes. The result is the input's keys,
     * however many pairs were actually paused.
     */
    private PauseBackupResult<Set<BackupSetId>> pauseBackupSetTargetPairs(final Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap,
            final long durationMinutes) {
        log.trace("Pausing BackupSet Target pairs {}", backupSetTargetMap);
        final Map<ArchiveType, Map<BackupSetId, Set<ComputerGuid>>> archiveTypeBackupSetTargetMap = sortByArchiveType(backupSetTargetMap);

        for (Map.Entry<ArchiveType, Map<BackupSetId, Set<ComputerGuid>>> archiveEntry : archiveTypeBackupSetTargetMap.entrySet()) {
            final ArchiveType archiveType = archiveEntry.getKey();
            final Map<BackupSetId, Set<ComputerGuid>> archiveBackupSetTargetMap = archiveEntry.getValue();

            final IPauseBackupDelegate delegate = pauseBackupDelegateFactory.create(archiveType);

            for (Map.Entry<BackupSetId, Set<ComputerGuid>> entry : archiveBackupSetTargetMap.entrySet()) {
                final BackupSetId backupSetId = entry.getKey();
                final Set<ComputerGuid> targetComputerGuids = entry.getValue();
                for (ComputerGuid targetComputerGuid : targetComputerGuids) {
                    delegate.pauseBackup(backupSetId, targetComputerGuid, durationMinutes);
                }
            }
        }
        return PauseBackupResult.success(backupSetTargetMap.keySet());
    }

    /**
     * Builds an archive type to backup set to targets mapping by looking up the usage for each
     * single pair, so one set can appear under several archive types when its targets use
     * different archives. Pairs without usage data are skipped with a warning and a stack trace,
     * and a set whose pairs are all skipped does not appear at all.
     */
    private Map<ArchiveType, Map<BackupSetId, Set<ComputerGuid>>> sortByArchiveType(Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap) {
        final Map<ArchiveType, Map<BackupSetId, Set<ComputerGuid>>> archiveTypeBackupMap = new HashMap<>();
        final SocialNetworkModel socialNetwork = serviceModel.getSocialNetworkModel();
        for (Map.Entry<BackupSetId, Set<ComputerGuid>> entry : backupSetTargetMap.entrySet()) {
            final BackupSetId backupSetId = entry.getKey();
            final Set<ComputerGuid> targetComputerGuids = entry.getValue();
            for (ComputerGuid targetComputerGuid : targetComputerGuids) {
                Optional<TargetComputerUsage> targetComputerUsage = socialNetwork.getTargetComputerUsageForBackupSetTargetComputerPair(backupSetId, targetComputerGuid);
                if (targetComputerUsage.isEmpty()) {
                    log.warnWithDebugStack("No TargetComputerUsage found for the provided backupSetId {} and TargetComputerGuid {}", new Throwable(), backupSetId, targetComputerGuid);
                    continue;
                }
                final ArchiveType archiveType = targetComputerUsage.get().getArchiveType();
                // putIfAbsent creates the inner map and set only the first time a type or set is
                // seen, so later pairs add to the existing collections instead of replacing them.
                archiveTypeBackupMap.putIfAbsent(archiveType, new HashMap<>());
                Map<BackupSetId, Set<ComputerGuid>> archiveBackupSetTargetMap = archiveTypeBackupMap.get(archiveType);
                archiveBackupSetTargetMap.putIfAbsent(backupSetId, new HashSet<>());
                archiveBackupSetTargetMap.get(backupSetId).add(targetComputerGuid);
            }
        }
        return archiveTypeBackupMap;
    }

    /**
     * Checked exception thrown only by getDurationMinutes to signal a rejected duration; each
     * public caller turns it into an invalid-duration result.
     */
    private static class InvalidDurationException extends Exception {

        private static final long serialVersionUID = -7211883391710464719L;

        public InvalidDurationException(String message) {
            super(message);
        }
    }
}
