/*
 * Serves V3 backup engine settings drawn from the settings manager, the backup layer's configs and
 * the plan network, and turns configuration and settings changes into engine events. Path
 * selection rules are built per plan from its backup set config plus system, preservation and host
 * excludes, and are held in a PathSelectionRulesCache keyed by PlanUid. Lookups such as
 * getInterestedPlans, getWatchedPaths and getChecksumAggregate read that cache, while the event
 * handlers rebuild one plan's entry or all of them before posting the matching event. start waits
 * for the plan network, attaches the listeners and fills the cache; stop detaches the listeners.
 * Secure path sets are merged with local storage under a dedicated lock and tracked per plan to
 * log changes between calls.
 */
package com.renrilin.engine.v3.settings;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.event.IServiceEvent;
import com.renrilin.alleviate.AgentCpuBindStrategy;
import com.renrilin.alleviate.IProcessAlleviate;
import com.renrilin.backup.BackupConstants;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.ScanTimeUtil;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.backup.input.IOpenFilesCheckByPlan;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.diag.JsonUtil;
import com.renrilin.engine.v3.IBackupLayerAdapter;
import com.renrilin.engine.v3.IEngineDiagResponder;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.internal.BackupGlobalExcludesChangedEvent;
import com.renrilin.engine.v3.event.internal.BackupIntervalChangedEvent;
import com.renrilin.engine.v3.event.internal.BackupPlanExcludesChangedEvent;
import com.renrilin.engine.v3.event.internal.BackupRunWindowChangedEvent;
import com.renrilin.engine.v3.event.internal.BatteryPercentChangedEvent;
import com.renrilin.engine.v3.event.internal.IBackupSetConfigListener;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.ScanIntervalChangedEvent;
import com.renrilin.engine.v3.event.internal.V3TrafficShapingEvent;
import com.renrilin.engine.v3.event.internal.WatchedPathsChangedEvent;
import com.renrilin.engine.v3.exclusions.ExclusionsChecksumAggregate;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.LocalStorageWriteException;
import com.renrilin.engine.v3.localstorage.SecurePathSetItem;
import com.renrilin.engine.v3.localstorage.SelectionPathItem;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.io.path.PathV3Util;
import com.renrilin.io.path.SecurePath;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.ITrafficShapingListener;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.plan.PlanType;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.EnumSetting;
import com.renrilin.setting.ExclusionListUtil;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.Pair;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class V3EngineSettingsService extends AbstractIdleService implements ITrafficShapingListener,
        IBackupSetConfigListener, IAuthorizedService, IEngineDiagResponder, IOpenFilesCheckByPlan {
    private static final Logger log = LoggerFactory.getLogger(V3EngineSettingsService.class, "V3E::");

    /**
     * Read through settingsMgr.getGeneralSetting in isV3Enabled and defaults to false, so V3 stays
     * off until the setting is turned on; onSettingsChanged turns a change into a
     * V3EnabledChangedEvent.
     */
    public static final BooleanSetting BACKUP_V3_ENABLED = new BooleanSetting("device_backupV3_enabled", false);

    /**
     * Defaults to true; applied once in start and again by onSettingsChanged through
     * processAlleviate.setProcessToBackgroundPriority.
     */
    public static final BooleanSetting AGENT_BACKGROUND_PRIORITY_ENABLED = new BooleanSetting(
            "device_background_priority_enabled", true);

    /**
     * Defaults to ALL_PROCESSORS; applied once in start and on each change through
     * processAlleviate.setCpuBindStrategy.
     */
    public static EnumSetting<AgentCpuBindStrategy> AGENT_BIND_STRATEGY = new EnumSetting<>(
            "device_cpu_bind_strategy", AgentCpuBindStrategy.ALL_PROCESSORS);

    /**
     * Defaults to true; onSettingsChanged posts a change to the engine bus as a
     * FileWatcherThrottleChangedEvent carrying the new value.
     */
    public static final BooleanSetting FILE_WATCHER_THROTTLE_ENABLED = new BooleanSetting(
            "device_v3_file_watcher_throttle_enabled", true);

    /**
     * Defaults to true; unlike the preservation exclusions setting, a change only posts
     * BackupGlobalExcludesChangedEvent and does not rebuild the cached path selection rules.
     */
    public static final BooleanSetting NATIVE_FILE_EXCLUSIONS_ENABLED_SETTING = new BooleanSetting(
            "device_preservation_nativeFileExclusions_enabled", true);

    /**
     * A notification that the V3 enabled settings has changed.
     *
     */
    public static class V3EnabledChangedEvent implements IV3EngineEvent {
        /**
         * Carries the value read from the setting when the change was seen, so listeners need not
         * query settings again.
         */
        private final boolean isEnabled;

        public V3EnabledChangedEvent(final boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Uses the same 1231 and 1237 constants as Boolean.hashCode, so two events with the
            // same flag hash alike, which matches equals.
            result = prime * result + (isEnabled ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // instanceof also accepts subclasses; equality depends only on the flag.
            if (obj instanceof V3EnabledChangedEvent) {
                final V3EnabledChangedEvent other = (V3EnabledChangedEvent) obj;
                return isEnabled == other.isEnabled;
            }
            return false;
        }

    }

    /**
     * Posted by onSettingsChanged with the fresh value of FILE_WATCHER_THROTTLE_ENABLED; equality
     * and hash depend only on shouldThrottle.
     */
    public record FileWatcherThrottleChangedEvent(boolean shouldThrottle) implements IV3EngineEvent {
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final FileWatcherThrottleChangedEvent that = (FileWatcherThrottleChangedEvent) o;
            return shouldThrottle == that.shouldThrottle;
        }

        @Override
        public int hashCode() {
            // Returns 1 for true and 0 for false, which is consistent with equals comparing the
            // single flag.
            return shouldThrottle ? 1 : 0;
        }
    }

    private final IPlanNetworkService planNetworkService;
    private final ISettingsManager settingsMgr;
    private final IBackupLayerAdapter backupLayer;

    private final AgentEventBus<IServiceEvent> systemEventBus;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    private final ILocalStorageService localStorageService;
    /**
     * Serves only as a lock; updateSecurePathSetItemWithLocalStorage synchronizes on it so that
     * one call's read, merge and write of a plan's secure path record does not interleave with
     * another call on this service.
     */
    private final Object localStorageServiceKey;

    // Components
    private final V3EngineSettingServiceBackupConfigListener backupConfigListener;
    private final V3ExcludesChangeDetector excludesChangeDetector;

    private final FileUtilityService fileUtilityService;
    private final ScanTimeUtil scanTimeUtil;
    /**
     * Holds the PathSelectionRules for each PlanUid; cachePathRuleForPlanUid and
     * cachePathRulesForAllPlanUids fill it, and most path queries read it.
     */
    private final PathSelectionRulesCache pathSelectionRulesCache;
    private final IProcessAlleviate processAlleviate;

    /**
     * Holds the last secure path list and the PathSet it was built from, per plan. getSecurePaths
     * compares against it to log changes and removes a plan's entry when local storage cannot be
     * read.
     */
    private final Map<PlanUid, Pair<List<SecurePath>, PathSet>> securePathsByPlanUid;


    /**
     * Production constructor: supplies fresh helpers, the process-wide IProcessAlleviate instance
     * and an empty listener Optional, so the full constructor builds its own
     * V3EngineSettingServiceBackupConfigListener.
     */
    @Inject
    V3EngineSettingsService(
            final IPlanNetworkService planNetworkService,
            final ISettingsManager settingsMgr,
            final IBackupLayerAdapter backupLayer,
            @Named("v3Engine") final EventBus engineEventBus,
            final EventBus systemEventBus,
            final ILocalStorageService localStorageService) {

        this(
                planNetworkService,
                settingsMgr,
                backupLayer,
                engineEventBus,
                systemEventBus,
                localStorageService,
                new FileUtilityService(),
                new ScanTimeUtil(),
                Optional.empty(),
                new PathSelectionRulesCache(),
                IProcessAlleviate.getInstance()
        );
    }

    /**
     * Package-private for testing.
     */
    @VisibleForTesting
    V3EngineSettingsService(
            final IPlanNetworkService planNetworkService,
            final ISettingsManager settingsMgr,
            final IBackupLayerAdapter backupLayer,
            final EventBus engineEventBus,
            final EventBus systemEventBus,
            final ILocalStorageService localStorageService,
            final FileUtilityService fileUtilityService,
            final ScanTimeUtil scanTimeUtil,
            final Optional<V3EngineSettingServiceBackupConfigListener> backupConfigListener,
            final PathSelectionRulesCache pathSelectionRulesCache,
            final IProcessAlleviate processAlleviate) {

        log.debug("Constructed");

        // Only these three collaborators are null-checked here; the remaining ones are stored as
        // given.
        this.planNetworkService = Objects.requireNonNull(planNetworkService);
        this.settingsMgr = Objects.requireNonNull(settingsMgr);
        this.backupLayer = Objects.requireNonNull(backupLayer);
        // Both raw Guava buses are wrapped in AgentEventBus, and every register and post in this
        // class goes through the wrappers.
        this.systemEventBus = new AgentEventBus<>(systemEventBus);
        this.engineEventBus = new AgentEventBus<>(engineEventBus);
        // The default listener receives this service in the first two argument roles, plus the
        // backup layer and the plan network; tests can pass their own listener instead.
        this.backupConfigListener = backupConfigListener.orElse(new V3EngineSettingServiceBackupConfigListener(
                this,
                this,
                backupLayer,
                planNetworkService));

        // The change detector is handed the wrapped engine bus, so its posts reach the same engine
        // listeners as this service's posts.
        this.excludesChangeDetector = new V3ExcludesChangeDetector(localStorageService, this, this.engineEventBus);
        this.localStorageService = localStorageService;
        this.localStorageServiceKey = new Object();
        this.fileUtilityService = fileUtilityService;
        this.scanTimeUtil = scanTimeUtil;
        this.pathSelectionRulesCache = pathSelectionRulesCache;
        this.processAlleviate = processAlleviate;

        // planUid -> (secure paths, paths)
        this.securePathsByPlanUid = new HashMap<>();
    }

    /**
     * AbstractIdleService calls this when the service starts; it delegates to start and logs the
     * time measured by the Stopwatch.
     */
    @Override
    public void startUp() {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();
        start();
        log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
    }

    /**
     * AbstractIdleService calls this on shutdown; it delegates to stop.
     */
    @Override
    public void shutDown() {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();
        stop();
        log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
    }

    void start() {
        // Blocks until the plan network service is running, because the listener and the initial
        // rule caching below both query it for plan uids and backup set ids.
        planNetworkService.awaitRunning();
        backupConfigListener.startListening();
        // Registering this service on the engine bus, and this service plus the excludes detector
        // on the system bus, lets Guava deliver @Subscribe methods such as onSettingsChanged.
        engineEventBus.register(this);
        systemEventBus.register(excludesChangeDetector);
        systemEventBus.register(this);

        // Fills the rule cache for every plan the network knows; notify is false, so no
        // PlanNetworkUpdatedEvent is posted at startup.
        cachePathRulesForAllPlanUids(false);

        // Catches Throwable, Errors included, so a failure to change priority or CPU binding only
        // logs a warning and startup still completes.
        try {
            processAlleviate.setProcessToBackgroundPriority(shouldRunInBackground());
            processAlleviate.setCpuBindStrategy(getRecommendedCpuBindStrategy());
        } catch (Throwable t) {
            log.warn("Unable to deprioritize the agent service", t);
        }
    }

    /**
     * Undoes the registrations made in start; the rule cache and the secure path tracking are
     * kept.
     */
    void stop() {
        engineEventBus.unregister(this);
        systemEventBus.unregister(this);
        systemEventBus.unregister(excludesChangeDetector);
        backupConfigListener.stopListening();
    }

    /**
     * Reads the setting on each call; nothing is cached here.
     */
    public boolean isV3Enabled() {
        return settingsMgr.getGeneralSetting(BACKUP_V3_ENABLED);
    }

    /**
     * Return whether the agents should run in background mode (ie, low CPU priority)
     */
    public boolean shouldRunInBackground() {
        return settingsMgr.getGeneralSetting(AGENT_BACKGROUND_PRIORITY_ENABLED);
    }

    /**
     * Return the recommended CPU bind strategy for the agent services.
     */
    public AgentCpuBindStrategy getRecommendedCpuBindStrategy() {
        return settingsMgr.getGeneralSetting(AGENT_BIND_STRATEGY);
    }

    /**
     * Returns true only when the setting is on and the plan network reports that it uses V3;
     * either condition alone gives false.
     */
    public boolean v3ActiveForBackup() {
        final boolean v3Enabled = isV3Enabled();
        final boolean v3InUse = planNetworkService.isNetworkUsingV3();
        if (v3Enabled && v3InUse) {
            log.debug("V3 backup is enabled and in use");
            return true;
        } else {
            log.debug("V3 backup is enabled={} inUse={}", v3Enabled, v3InUse);
            return false;
        }
    }

    /**
     * Takes the larger of the device lower-bound setting and the plan's retention backupFrequency,
     * so a plan cannot go below the bound. For example, a bound of 60 and a frequency of 15 gives
     * 60, while a frequency of 240 gives 240.
     */
    public long getBackupInterval(final PlanUid planUid) {
        final Optional<BackupSetConfig> bsConfig = getBackupSetConfigForPlanUid(planUid);
        if (bsConfig.isPresent()) {
            return Math.max(settingsMgr.getGeneralSetting(BackupConstants.DEVICE_BACKUP_FREQUENCY_LOWER_BOUND_MINS_SETTING),
                bsConfig.get().retentionPolicy.backupFrequency.getValue());
        } else {
            log.info("BackupSetId or Config not found for planUid {}, using RetentionPolicyConfig backupFrequency ", planUid == null ? "null" : planUid);
        }
        // With no config for the plan, the default frequency of a new RetentionPolicyConfig is
        // used, still floored by the same lower bound.
        RetentionPolicyConfig config = new RetentionPolicyConfig(); //will use defaults from the config
        return Math.max(settingsMgr.getGeneralSetting(BackupConstants.DEVICE_BACKUP_FREQUENCY_LOWER_BOUND_MINS_SETTING),
            config.backupFrequency.getValue());
    }

    /**
     * Returns the same setting as getFileScanStartupDelay; neither value depends on a plan.
     */
    public long getPlanFileScanStartupDelay() {
        return settingsMgr.getGeneralSetting(BackupConstants.FILE_SCAN_STARTUP_DELAY_MILLIS_SETTING);
    }

    public long getFileScanStartupDelay() {
        return settingsMgr.getGeneralSetting(BackupConstants.FILE_SCAN_STARTUP_DELAY_MILLIS_SETTING);
    }

    /**
     * Returns the plan's scanInterval as configured; unlike getBackupInterval, no lower bound is
     * applied.
     */
    public long getScanInterval(final PlanUid planUid) {
        final Optional<BackupSetConfig> bsConfig = getBackupSetConfigForPlanUid(planUid);
        if (bsConfig.isPresent()) { //to avoid null pointer
            return bsConfig.get().scanInterval.getValue();
        } else {
            log.info("BackupSetID or Config not found for planUid {}, using default BackupSetConfig scanInterval", planUid == null ? "null" : planUid);
        }
        // Falls back to the default held by a newly built BackupSetConfig.
        return new BackupSetConfig().scanInterval.getValue(); //will use defaults from the config
    }

    public LocalTime getScanTime(final PlanUid planUid) {
        // Each step of the chain can yield empty: there is no config, scanTime is null, or
        // parseTimeOption cannot parse the value. Any of these takes the orElseGet branch, which
        // logs the same not-found message in every case.
        return getBackupSetConfigForPlanUid(planUid)
            .flatMap(bsConfig -> Optional.ofNullable(bsConfig.scanTime.getValue()))
            .flatMap(scanTimeUtil::parseTimeOption)
            .orElseGet(() -> {
                log.info("BackupSetID or Config not found for planUid {}, using default BackupSetConfig scanTime", planUid == null ? "null" : planUid);
                // The default scanTime is parsed with parseTimeSafe rather than parseTimeOption,
                // so this branch returns a LocalTime directly.
                return scanTimeUtil.parseTimeSafe(new BackupSetConfig().scanTime.getValue()); // will use defaults from the config
            });
    }

    /**
     * Returns the plan's run window or, when the plan has no config, the default from a new
     * BackupSetConfig.
     */
    public RunWindow getBackupRunWindow(final PlanUid planUid) {
        final Optional<BackupSetConfig> bsConfig = getBackupSetConfigForPlanUid(planUid);
        if (bsConfig.isPresent()) { //to avoid null pointer
            return bsConfig.get().backupRunWindow.getValue();
        }
        log.info("BackupSetID or Config not found for planUid{} using default BackupSetConfig backupRunWindow", planUid);
        return new BackupSetConfig().backupRunWindow.getValue(); //will use defaults from the config
    }

    /**
     * Implements IOpenFilesCheckByPlan with the same pattern as getBackupRunWindow, falling back
     * to the default backupOpenFiles of a new BackupSetConfig.
     */
    @Override
    public boolean getBackupOpenFilesForPlanUid(final PlanUid planUid) {
        final Optional<BackupSetConfig> bsConfig = getBackupSetConfigForPlanUid(planUid);
        if (bsConfig.isPresent()) { //to avoid null pointer
            return bsConfig.get().backupOpenFiles.getValue();
        }
        log.info(
            "BackupSetID or Config not found for planUid {} using default BackupSetConfig backupOpenFiles", planUid);
        return new BackupSetConfig().backupOpenFiles.getValue(); //will use defaults from the config
    }

    /**
     * Read from the backup layer's ServiceConfig on each call; the value is service-wide, not per
     * plan.
     */
    public String getUserHome() {
        final ServiceConfig config = backupLayer.getServiceConfig();
        return config.userHome.getValue();
    }

    /**
     * Also service-wide, from ServiceConfig. A change is reported through
     * BatteryPercentChangedEvent, which carries no value, so listeners call this method again.
     */
    public int getMinimumBatteryPercentage() {
        final ServiceConfig config = backupLayer.getServiceConfig();
        return config.serviceBackup.minimumBatteryPercent.getValue();
    }

    public boolean shouldThrottleFileWatcher() {
        return settingsMgr.getGeneralSetting(FILE_WATCHER_THROTTLE_ENABLED);
    }

    /**
     * Holds the result of getInterestedPlans for one path. The sets are stored as passed, and one
     * plan may appear in both selectedBackupPlans and excludedBackupPlans.
     */
    public static class PathInterestInfo {
        public final PathV3 path;
        /**
         * True exactly when interestedBackupPlans is non-empty.
         */
        public final boolean selected;
        public final Set<PlanUid> allInterestedPlans;
        public final Set<PlanUid> interestedBackupPlans;
        public final Set<PlanUid> excludedBackupPlans;
        public final Set<PlanUid> selectedBackupPlans;

        public PathInterestInfo(
                final PathV3 path,
                final boolean selected,
                final Set<PlanUid> allInterestedPlans,
                final Set<PlanUid> interestedBackupPlans,
                final Set<PlanUid> excludedBackupPlans,
                final Set<PlanUid> selectedBackupPlans) {
            this.path = path;
            this.selected = selected;
            this.allInterestedPlans = allInterestedPlans;
            this.interestedBackupPlans = interestedBackupPlans;
            this.excludedBackupPlans = excludedBackupPlans;
            this.selectedBackupPlans = selectedBackupPlans;
        }

        @Override
        public String toString() {
            return "PathInterestInfo [path=" + path + ", selected=" + selected + ", allInterestedPlans="
                + allInterestedPlans + ", interestedBackupPlans=" + interestedBackupPlans
                + ", selectedBackupPlans=" + selectedBackupPlans + ", excludedBackupPlans=" + excludedBackupPlans
                + "]";
        }

    }

    /**
     * Returns the set of plans that are interested in the supplied path.
     *
     * @param path
     * @return The set of plan uids that have selected the path or any of it's parents and not excluded it.
     */
    public PathInterestInfo getInterestedPlans(final PathV3 path) {
        // Considers every backup-type plan.
        return getInterestedPlans(path, Optional.empty());
    }

    /**
     * Returns the set of plans that are interested in the supplied path.
     *
     * @param path
     * @param planUnderConsideration If present, this is the only plan that will be considered whether it is interested
     *                               or not.
     * @return The set of plan uids that have selected the path or any of it's parents and not excluded it.
     */
    public PathInterestInfo getInterestedPlans(final PathV3 path, final Optional<PlanUid> planUnderConsideration) {
        // Each of these sets is filled independently for each plan in the loop below.
        final Set<PlanUid> allInterestedPlans = new HashSet<>();
        final Set<PlanUid> interestedBackupPlans = new HashSet<>();
        final Set<PlanUid> excludedBackupPlans = new HashSet<>();
        final Set<PlanUid> selectedBackupPlans = new HashSet<>();

        final Set<PlanUid> plans;
        boolean anyPathRulesSelected = false;
        // With a plan given, intersecting it with the plan uids of every type yields that plan
        // only if the network knows it, and an empty set otherwise. Without a plan, only BACKUP
        // plans are scanned.
        if (planUnderConsideration.isPresent()) {
            plans = Sets.intersection(
                    Collections.singleton(planUnderConsideration.get()),
                    planNetworkService.getAllPlanUids()
            );

        } else {
            plans = planNetworkService.getAllPlanUids(PlanType.BACKUP);
        }

        for (final PlanUid planUid : plans) {
            // Plans with no cached rules are skipped and end up in none of the sets.
            final Optional<PathSelectionRules> oPathRules = getPathSelectionRulesForPlanUid(planUid);
            if (oPathRules.isPresent()) {
                final PathSelectionRules psr = oPathRules.get();
                // Membership in the path set is recorded before exclusions are checked, so an
                // excluded path still counts its plan here.
                if (psr.isWithinPathSet(path)) {
                    //minimum criteria out of iteration
                    selectedBackupPlans.add(planUid);
                }
                // A plan is interested when getSelectedCodeCheckParents gives SELECTED and
                // isExcludedForHost is false. It is excluded when the code is EXCLUDED or the host
                // check excludes the path, so a SELECTED path under a host exclusion lands in
                // excludedBackupPlans. Any other code without a host exclusion puts the plan in
                // neither set.
                final PathSelectionRules.SelectedCode selectCode = psr.getSelectedCodeCheckParents(path);
                final boolean isCloudExcluded = psr.isExcludedForHost(path);
                if (selectCode == PathSelectionRules.SelectedCode.SELECTED && !isCloudExcluded) {
                    anyPathRulesSelected = true;
                    interestedBackupPlans.add(planUid);
                    allInterestedPlans.add(planUid);

                } else if (selectCode == PathSelectionRules.SelectedCode.EXCLUDED || isCloudExcluded) {
                    excludedBackupPlans.add(planUid);
                }
            }
        }
        // allInterestedPlans and interestedBackupPlans always hold the same plans, because both
        // are added at the same point above.
        final PathInterestInfo result = new PathInterestInfo(path, anyPathRulesSelected, allInterestedPlans,
                interestedBackupPlans, excludedBackupPlans, selectedBackupPlans);
        log.trace("Determining plan interest, planUids={} result={}", plans, result);

        return result;
    }

    /**
     * Checks if the supplied plan is interested in the supplied path.
     *
     * @param planUid Optionally, the plan to query.
     * @param path    The path to query.
     * @return True if the plan is interested in the path.
     */
    public boolean isInterested(final Optional<PlanUid> planUid, final PathV3 path) {
        // With a plan, its cached rules decide. If that plan has no cached rules, a warning is
        // logged and control falls through to the default set instead of returning false.
        if (planUid.isPresent()) {
            final Optional<PathSelectionRules> oPathRules = getPathSelectionRulesForPlanUid(planUid.get());
            if (oPathRules.isPresent()) {
                return oPathRules.get().isSelectedOrParent(path);
            } else {
                log.warn("No path selection rules found for planUid={} while determining isInterested for path={}",
                        planUid.get(), path);
            }
        }
        // TODO Figure out the 'correct' behavior where there is no associated plan
        // Currently assuming that the 'system default' backup set stands as interested
        log.debug("No planUid present, falling back to default backup set config to determine isInterested for path={}", path);
        // The default rules are rebuilt from config on every call rather than read from the cache;
        // the result is false only when that config is missing.
        final Optional<PathSelectionRules> defPsr = getPathRulesForDefaultBackupConfigSet();
        if (defPsr.isPresent()) {
            return defPsr.get().isSelectedOrParent(path);
        } else {
            log.warn("Default backup config not present while attempting to determine isInterested for path={}", path);
        }
        return false;
    }

    /**
     * Returns the top-level selected paths of the plan's cached rules, converted to PathV3 and
     * copied into a new set; the set is empty when the plan has no rules.
     */
    public Set<PathV3> getWatchedPaths(final PlanUid planUid) {
        final Optional<PathSelectionRules> pathRules = getPathSelectionRulesForPlanUid(planUid);
        if (pathRules.isEmpty()) {
            return Collections.emptySet();
        }

        final PathSelectionRules pathSelectionRules = pathRules.get();
        final Collection<Path> topLevelSelectionPaths = pathSelectionRules.getTopLevelSelectedPaths();
        final Collection<PathV3> topLevelSelectionPathV3s = PathV3Util.clonePathToPathV3(
            topLevelSelectionPaths);
        return new HashSet<>(topLevelSelectionPathV3s);
    }

    /**
     * Returns the union over every cached plan plus the default set; the HashSet drops paths that
     * several plans share.
     */
    public Set<PathV3> getAllWatchedPaths() {
        Set<PathV3> allWatchedPaths = new HashSet<>();
        for (PathSelectionRules psr : pathSelectionRulesCache.getPathSelectionRules()) {
            final Collection<Path> topLevelSelectionPaths = psr.getTopLevelSelectedPaths();
            final Collection<PathV3> topLevelSelectionPathV3s = PathV3Util.clonePathToPathV3(
                topLevelSelectionPaths);
            allWatchedPaths.addAll(topLevelSelectionPathV3s);
        }
        final Optional<PathSelectionRules> defPsr = getPathRulesForDefaultBackupConfigSet();
        if (defPsr.isPresent()) {
            final Collection<Path> topLevelSelectionPaths = defPsr.get().getTopLevelSelectedPaths();
            final Collection<PathV3> topLevelSelectionPathV3s = PathV3Util.clonePathToPathV3(
                topLevelSelectionPaths);
            allWatchedPaths.addAll(topLevelSelectionPathV3s);
        }
        return allWatchedPaths;
    }

    /**
     * Builds the same union as getAllWatchedPaths, but over all paths of each rule set rather than
     * only the top-level selections.
     */
    public Collection<PathV3> getAllPaths() {
        Set<PathV3> allPaths = new HashSet<>();
        for (PathSelectionRules psr : pathSelectionRulesCache.getPathSelectionRules()) {
            final Collection<Path> paths = psr.getAllPaths();
            final Collection<PathV3> allPathV3s = PathV3Util.clonePathToPathV3(
                paths);
            allPaths.addAll(allPathV3s);
        }

        final Optional<PathSelectionRules> defPsr = getPathRulesForDefaultBackupConfigSet();
        if (defPsr.isPresent()) {
            final Collection<Path> paths = defPsr.get().getAllPaths();
            final Collection<PathV3> allPathV3s = PathV3Util.clonePathToPathV3(
                paths);
            allPaths.addAll(allPathV3s);
        }
        return allPaths;
    }

    /**
     * Delegates to the cache; getDiagnostics also reports this value.
     */
    public MD5Value getPathSelectionMetaHash() {
        return pathSelectionRulesCache.getPathSelectionMetaHash();
    }

    /**
     * Given a PlanUid, return the secure path set for that PlanUid.
     *
     * Secure path sets are sets of encrypted local file paths that can have their paths restored
     * to their original contents, even if those contents have change case (are renamed only by case). This is,
     * sometimes, necessary for the backup code on case insensitive systems in order to match up the renamed files.
     *
     * This method will also persist the generated secure path set to local storage and ensure that an updated secure
     * path set is returned even if the paths matching the given planUid have changed.
     *
     * @param planUid The PlanUid which to use
     * @return SecurePathSet An Optional secure path set object.
     */
    public Optional<SecurePathSet> getSecurePaths(final PlanUid planUid) {

        // Stays empty when the plan has no cached rules, so an empty selection is still merged
        // with and written to local storage.
        final PathSet pathSet = new PathSet();
        PathSelectionRules psr = null;

        if (planUid != null) {

            final Optional<PathSelectionRules> oPathSelectionRules = getPathSelectionRulesForPlanUid(planUid);
            if (oPathSelectionRules.isPresent()) {
                psr = oPathSelectionRules.get();
            }

            if (psr != null) {

                final Collection<Path> allPaths = psr.getAllPaths();
                // This overload of clonePathToPathV3 takes the plan uid, unlike the calls in the
                // path queries above.
                final Collection<PathV3> allPathV3s = PathV3Util.clonePathToPathV3(allPaths, planUid);

                for (final PathV3 p : allPathV3s) {
                    pathSet.addPath(p);
                }
            }

            // This code is for the case where we don't have a secure path set information in local storage (mainly
            // intended to be the first run of the secure path set getter).
            final SecurePathSetItem securePathSetItem = buildSecurePathSetItemFromPathSet(planUid, pathSet);

            // This code is for updating an existing secure path set in local storage and saving the updated secure
            // path set back to local storage. Note that "updated" in this case means the old secure paths have not
            // changed but have migrated slightly to a new secure path.
            final Optional<SecurePathSetItem> optionalUpdatedSecurePathSetItem =
                updateSecurePathSetItemWithLocalStorage(planUid, pathSet, securePathSetItem);

            // Cannot proceed if local storage operations failed
            if (optionalUpdatedSecurePathSetItem.isEmpty()) {
                // Evict in the case local storage operations failed.
                securePathsByPlanUid.remove(planUid);
                // Reached only when local storage cannot be read; a failed write throws from
                // updateSecurePathSetItemWithLocalStorage instead, and in that case the tracking
                // entry is kept.
                return Optional.empty();
            }

            // Flattens the merged item into SecurePath objects, one for each stored secure string.
            final SecurePathSet securePathSet = buildSecurePathSetFromSecurePathSetItem(optionalUpdatedSecurePathSetItem.get());

            // Check if the secure path set has changed since the last time we were called
            final Pair<List<SecurePath>, PathSet> lastValidationPaths = securePathsByPlanUid.get(planUid);
            // The map is written only when a plan is first seen or when its secure list differs.
            // After unchanged calls, the stored PathSet is therefore the one from the last change,
            // not from the latest call.
            final List<SecurePath> currentSecurePathList = securePathSet.getAllPaths();
            if (lastValidationPaths != null) {
                final List<SecurePath> lastSecurePaths = lastValidationPaths.getOne();
                final PathSet lastPathSet = lastValidationPaths.getTwo();
                if (!lastSecurePaths.equals(currentSecurePathList)) {
                    log.info("Secure path set has changed for planUid={}", planUid);
                    log.info("Old secure path set for planUid={}: {}", planUid, lastSecurePaths);
                    log.info("New secure path set for planUid={}: {}", planUid, currentSecurePathList);
                    log.info("Old path set for planUid={}: {}", planUid, lastPathSet);
                    log.info("New path set for planUid={}: {}", planUid, pathSet);
                    securePathsByPlanUid.put(planUid, Pair.of(currentSecurePathList, pathSet));
                } else {
                    log.debug("Secure path set unchanged for planUid={}", planUid);
                }
            } else {
                // Handle case of first time entry
                log.info("Begin tracking secure path set for planUid={}", planUid);
                log.info("New secure path set for planUid={}: {}", planUid, currentSecurePathList);
                log.info("New path set for planUid={}: {}", planUid, pathSet);
                securePathsByPlanUid.put(planUid, Pair.of(currentSecurePathList, pathSet));
            }

            // Returned whether or not the set changed; the comparison above only drives logging
            // and the map.
            return Optional.of(securePathSet);

        } else {
            // This should never happen
            log.warn("getSecurePaths() called without a valid PlanUid", new DebugRuntimeException());
            // A null planUid yields empty without touching local storage; the
            // DebugRuntimeException is created only to give the warning a stack trace.
            return Optional.empty();
        }
    }

    /**
     * True when the plan maps to a backup set id and the backup layer has a config for that id.
     */
    public boolean haveConfigForPlan(final PlanUid planUid) {
        final Optional<BackupSetConfig> bsConfig = getBackupSetConfigForPlanUid(planUid);
        return bsConfig.isPresent();
    }

    /**
     * Builds the SecurePathSetItem from the PathSet we have and encrypts any unencrypted secure paths.
     * @param planUid
     * @param pathSet
     * @return
     */
    private SecurePathSetItem buildSecurePathSetItemFromPathSet(final PlanUid planUid, final PathSet pathSet) {
        // Receives one selection path for each entry of the path set, keyed by that entry's safe
        // path.
        final SecurePathSetItem securePathSetItem = new SecurePathSetItem(planUid);

        for (final Path pathSetPath : pathSet.getAllPaths()) {
            // Use java.io.File to get normalized path, including original case. The normalized path is what we want
            // to securefy, as the safePath path ends up being lowercased in certain cases.
            final String caseOnDisk = fileUtilityService.getNormalizedPath(
                fileUtilityService.newFile(pathSetPath.getSafePath()), pathSetPath.isDirectory());
            // The secure string is computed from the normalized on-disk path, while the entry
            // below is still keyed by the original safe path, so each key carries the case
            // actually found on disk.
            final PathV3 pathOnDisk = new PathV3(caseOnDisk, planUid,
                pathSetPath.isDirectory(), pathSetPath.isSelected());

            final String secureString = SecurePathSetBuilder.secure(pathOnDisk);

            // Always ask Path for safe path, never PathOnDisk. PathOnDisk.getSafePath gives the original case.
            securePathSetItem.addSelectionPath(
                pathSetPath.getSafePath(),
                pathOnDisk.isDirectory(),
                pathOnDisk.isSelected(),
                secureString);
        }

        return securePathSetItem;
    }

    /**
     * Persist the SecurePathSetItem to local storage and get the same item back from local storage.
     *
     * The goal is to ensure that:
     *  1. We assign secure paths to unencrypted paths in the SecurePathSetItem
     *  2. We persist the SecurePathSetItem to local storage
     *  3. We retrieve the persisted path set from local storage
     *  4. We cull any secure to path relationships that make retrieving the persisted path set broken (ie, points
     *     backups from two different files to the same file on disk)
     *
     *
     * @param planUid
     * @param pathSet
     * @param securePathSetItem
     * @return {@code Optional<SecurePathSetItem>} The SecurePathSetItem, loaded from local storage, or empty in the
     * event of a local storage error.
     */
    private Optional<SecurePathSetItem> updateSecurePathSetItemWithLocalStorage(
            final PlanUid planUid,
            final PathSet pathSet,
            final SecurePathSetItem securePathSetItem) {
        // Builds a separate item for the merge; the caller's item is only read through
        // addContentsOfOther.
        final SecurePathSetItem spsi = new SecurePathSetItem(planUid);
        spsi.addContentsOfOther(securePathSetItem);
        // Holding localStorageServiceKey across the get, merge and put keeps two calls from
        // reading the same old record and overwriting each other's result.
        synchronized (localStorageServiceKey) {
            final LocalStorageResult<SecurePathSetItem> localStorageItem =
                localStorageService.securePathSetGetRecord(planUid);
            // A read error returns empty before anything is written, and getSecurePaths then drops
            // its tracking for the plan.
            if (localStorageItem.isError()) {
                log.error("Error retriving secure path information from local storage. error={}",
                    localStorageItem.getErrorCode());
                return Optional.empty();
            } else if (localStorageItem.isPresent()) {
                spsi.addContentsOfOther(localStorageItem.get());
                spsi.prune(pathSet);
            }
            // At this point, the SecurePathSetItem is in a stable state.

            final boolean storageSuccess = localStorageService.securePathSetPut(spsi);
            // A failed write throws LocalStorageWriteException rather than returning empty, so
            // callers see the failure as an exception.
            if (!storageSuccess) {
                log.error("Error writing secure path set information in local storage. PlanUid={}", planUid);
                throw new LocalStorageWriteException(
                        "Could not write SecurePathSet information to local storage.");
            }

            return Optional.of(spsi);
        }
    }

    /**
     * Builds the SecurePathSet from the items we have in local storage.
     * @param securePathSetItem
     * @return
     */
    private SecurePathSet buildSecurePathSetFromSecurePathSetItem(
        final SecurePathSetItem securePathSetItem) {
        final SecurePathSet secureSet = new SecurePathSet();

        // An item may carry several secure strings; each becomes its own SecurePath with the
        // item's selected flag, while the directory flag is only logged.
        for (final SelectionPathItem item : securePathSetItem.getAllSelectionPathItems()) {
            for (final String itemPath : item.getSecurePaths()) {
                final SecurePath securePath = new SecurePath(itemPath, item.isSelected());
                secureSet.addSecurePath(securePath);
                log.trace("Adding item to secure path set. planuid={}, itemPath={}, isSelected={},"
                        + " isDirectory={}, securePath={}",
                        securePathSetItem.getPlanUid(), item.getPathSetPath(), item.isSelected(),
                        item.isDirectory(), itemPath);
            }
        }

        log.debug("Built SecurePathSet and SavedSecurePathSetItem. planUid={}, securePathSet={}, "
                + "securePathSetItem={}", securePathSetItem.getPlanUid(), secureSet,
            securePathSetItem.getAllSelectionPathItems());

        return secureSet;
    }

    /////////////////////////////////////
    // Events
    /////////////////////////////////////

    @Override
    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event, PlanUid planUid) {
        log.debug("Received PathSetModifiedEvent: event={} planUid={}", event, planUid);

        // The plan's rule entry is rebuilt and WatchedPathsChangedEvent posted only when the
        // network uses V3; otherwise the event is dropped and the cache keeps the old rules.
        if (planNetworkService.isNetworkUsingV3()) {
            cachePathRuleForPlanUid(planUid); // Re-pull the PSR from the config for only this backup set
            engineEventBus.yoloPost(new WatchedPathsChangedEvent(planUid));
        }
    }

    @Override
    public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event, PlanUid planUid) {
        log.debug("Received UserExcludesModifiedEvent", event);
        // Unlike the path set handler, this rebuilds the entry and posts the event whether or not
        // the network uses V3.
        cachePathRuleForPlanUid(planUid); // Re-pull the PSR from the config for only this backup set
        engineEventBus.yoloPost(new BackupPlanExcludesChangedEvent(planUid));
    }

    @Override
    public void handleEvent(RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent event, PlanUid planUid) {
        // The cache is left alone because the path rules do not use the frequency; listeners read
        // the new value through getBackupInterval.
        log.debug("Received BackupFrequencyModifiedEvent", event);
        engineEventBus.yoloPost(new BackupIntervalChangedEvent(planUid));
    }

    @Override
    public void handleEvent(BackupSetConfig.Events.BackupRunWindowModifiedEvent event, PlanUid planUid) {
        log.debug("Received BackupRunWindowModifiedEvent {} {}", event, planUid);
        // Scoped to one plan, unlike the overload below that has no plan.
        engineEventBus.yoloPost(new BackupRunWindowChangedEvent(planUid));
    }

    @Override
    public void handleEvent(BackupSetConfig.Events.ScanTimeModifiedEvent event, PlanUid planUid) {
        log.debug("Received ScanTimeModifiedEvent", event);
        // A scan time change is posted as a ScanIntervalChangedEvent for the plan.
        engineEventBus.yoloPost(new ScanIntervalChangedEvent(planUid));
    }


    /**
     * Forwards the rate from getBytesPerSecond to the engine bus.
     */
    public void handleEvent(TrafficShapingEvent event) {
        log.debug("Received TrafficShapingEvent", event);
        engineEventBus.yoloPost(new V3TrafficShapingEvent(event.getBytesPerSecond()));
    }

    /**
     * Without a plan, the event names every plan uid in the rule cache, unfiltered, so plans
     * without V3 destinations are included.
     */
    public void handleEvent(BackupSetConfig.Events.BackupRunWindowModifiedEvent event) {
        log.debug("Received BackupRunWindowModifiedEvent", event);
        engineEventBus.yoloPost(new BackupRunWindowChangedEvent(pathSelectionRulesCache.getKnownPlanUids()));
    }

    /**
     * The posted event carries no value; listeners read getMinimumBatteryPercentage.
     */
    public void handleEvent(ServiceBackupConfig.Events.BatteryPercentModifiedEvent event) {
        log.debug("Received BatteryPercentModifiedEvent", event);
        engineEventBus.yoloPost(new BatteryPercentChangedEvent());
    }

    /**
     * System excludes are built into every plan's rules, so all entries are rebuilt with notify
     * set. This also posts a PlanNetworkUpdatedEvent on the system bus before the engine event.
     */
    public void handleEvent(BackupConfig.Events.SystemExcludesModifiedEvent event) {
        log.debug("Received SystemExcludesModifiedEvent", event);
        cachePathRulesForAllPlanUids(true); // Re-pull all PSR from backup set config
        engineEventBus.yoloPost(new BackupGlobalExcludesChangedEvent());
    }

    /**
     * Host excludes feed every plan's rules as well, so the handling matches the system excludes
     * handler.
     */
    public void handleEvent(BackupConfig.Events.HostSystemExcludesModifiedEvent event) {
        log.debug("Received HostSystemExcludesModifiedEvent", event);
        cachePathRulesForAllPlanUids(true); // Re-pull all PSR from backup set config
        engineEventBus.yoloPost(new BackupGlobalExcludesChangedEvent());
    }

    /**
     * Guava calls this for settings updates on the system bus. Each setting is checked on its own,
     * so one notification can trigger several of the actions below.
     */
    @Subscribe
    public void onSettingsChanged(final SettingsUpdateNotification event) {
        if (event.hasSettingChanged(BACKUP_V3_ENABLED)) {
            final boolean isEnabled = isV3Enabled();
            log.info("V3 Enabled setting has changed to {}", isEnabled);
            engineEventBus.yoloPost(new V3EnabledChangedEvent(isEnabled));
        }

        if (event.hasSettingChanged(AGENT_BACKGROUND_PRIORITY_ENABLED)) {
            final boolean shouldRunInBackground = shouldRunInBackground();
            log.info("Background priority setting has changed to {}", shouldRunInBackground);
            processAlleviate.setProcessToBackgroundPriority(shouldRunInBackground);
        }

        if (event.hasSettingChanged(AGENT_BIND_STRATEGY)) {
            final AgentCpuBindStrategy cpuBindStrategy = getRecommendedCpuBindStrategy();
            log.info("CPU bind strategy setting has changed to {}", cpuBindStrategy);
            processAlleviate.setCpuBindStrategy(cpuBindStrategy);
        }

        if (event.hasSettingChanged(FILE_WATCHER_THROTTLE_ENABLED)) {
            final boolean shouldThrottle = shouldThrottleFileWatcher();
            log.info("File watcher throttle setting changed. shouldThrottle=={}", shouldThrottle);
            engineEventBus.yoloPost(new FileWatcherThrottleChangedEvent(shouldThrottle));
        }


        // Preservation exclusions are merged into each plan's aggregated exclusions, so a change
        // goes through the system excludes handler to rebuild all rules and post
        // BackupGlobalExcludesChangedEvent.
        if (event.hasSettingChanged(BackupConstants.DEVICE_PRESERVATION_EXCLUSIONS)) {
            log.info("Cloud preservation exclusions setting changed, updated path selection rules.");
            handleEvent(new BackupConfig.Events.SystemExcludesModifiedEvent());
        }

        if (event.hasSettingChanged(NATIVE_FILE_EXCLUSIONS_ENABLED_SETTING)) {
            log.info("Native file exclusions enabled setting has changed.");
            engineEventBus.yoloPost(new BackupGlobalExcludesChangedEvent());
        }
    }

    /**
     * Rebuilds the whole cache from the plan network. Plans without a backup set config are
     * skipped by cachePathRuleForPlanUid, yet they still count as present when the differences
     * below are computed.
     */
    public void cachePathRulesForAllPlanUids(final boolean notify) {
        final Set<PlanUid> priorCachedPlanUids;
        final Set<PlanUid> cachedPlanUids;

        // Update the cache
        synchronized (pathSelectionRulesCache) {
            // Reading the prior uids, clearing and refilling all happen under the cache's monitor,
            // so two full rebuilds cannot interleave.
            priorCachedPlanUids = pathSelectionRulesCache.getKnownPlanUids();
            log.debug("known plans {} ", priorCachedPlanUids);
            pathSelectionRulesCache.clear();
            cachedPlanUids = planNetworkService.getAllPlanUids();
            cachedPlanUids.forEach(this::cachePathRuleForPlanUid);
        }

        // Now identify planUid changes and notify
        if (notify) {
            // Sets.difference returns views, so both results are copied into HashSets. For prior
            // {A, B} and current {B, C}, added is {C} and removed is {A}.
            final Set<PlanUid> addedPlanUids = new HashSet<>(
                    Sets.difference(cachedPlanUids, priorCachedPlanUids));
            final Set<PlanUid> removedPlanUids = new HashSet<>(
                    Sets.difference(priorCachedPlanUids, cachedPlanUids));

            final PlanNetworkUpdatedEvent planNetworkUpdatedEvent = new PlanNetworkUpdatedEvent(
                    addedPlanUids,
                    removedPlanUids);
            log.debug("Notify planNetworkUpdatedEvent={}", planNetworkUpdatedEvent);
            systemEventBus.yoloPost(planNetworkUpdatedEvent);
        }

    }

    public boolean isNativeFileExclusionsEnabled() {
        return settingsMgr.getGeneralSetting(NATIVE_FILE_EXCLUSIONS_ENABLED_SETTING);
    }

    /////////////////////////////////////
    // Util
    /////////////////////////////////////

    public synchronized Optional<PathSelectionRules> getPathRulesForDefaultBackupConfigSet() {
        // Looks up the config with id 1 and builds its rules fresh on each call without caching
        // them; the method synchronizes on this service instance.
        final Optional<BackupSetConfig> bsConfigDefault = backupLayer.getBackupSetConfigById(1L);
        if (bsConfigDefault.isPresent()) {
            return getPathSelectionRuleForBackupSet(bsConfigDefault);
        }

        return Optional.empty();
    }

    /**
     * Narrows the cache's plan uids to those the plan network reports as having V3 destinations.
     */
    Set<PlanUid> getKnownPlanUids() {
        // Filter the full set of known planUids to only return V3 destinations
        return pathSelectionRulesCache.getKnownPlanUids().stream()
                .filter(planNetworkService::hasV3Destinations)
                .collect(Collectors.toSet());
    }

    /**
     * Replaces this plan's cache entry with rules built from its current config; with no config,
     * the old entry is left in place and the attempt is only logged.
     */
    void cachePathRuleForPlanUid(final PlanUid planUid) {
        final Optional<BackupSetConfig> bsConfig = getBackupSetConfigForPlanUid(planUid);
        if (bsConfig.isPresent()) {
            pathSelectionRulesCache.put(planUid, getPathSelectionRuleForBackupSet(bsConfig).orElse(null));
        } else {
            log.info("Attempt to cache PathRules for unknown PlanUid {} ", planUid);
        }
    }

    @VisibleForTesting
    Optional<PathSelectionRules> getPathSelectionRuleForBackupSet(
            final Optional<BackupSetConfig> maybeBackupSetConfig) {
        PathSelectionRules pathSelectionRules = null;
        if (maybeBackupSetConfig.isPresent()) {
            final BackupSetConfig bsConfig = maybeBackupSetConfig.get();
            // aggregate all the excludes into one list
            final PatternList aggregatedExclusions = (PatternList) backupLayer.getBackupConfig().systemExcludes.getValue().clone();
            ExclusionListUtil.incorporateExclusionListSetting(
                    settingsMgr, BackupConstants.DEVICE_PRESERVATION_EXCLUSIONS, aggregatedExclusions);

            // Combines the set's selected paths and user excludes with the aggregated system and
            // preservation excludes and the host system excludes; getChecksumAggregate later
            // hashes these parts separately.
            pathSelectionRules = new PathSelectionRules(bsConfig.backupPaths.pathSet.getValue(),
                bsConfig.backupPaths.userExcludes.getValue(),
                aggregatedExclusions,
                backupLayer.getBackupConfig().hostSystemExcludes.getValue());
        }

        if (pathSelectionRules != null) {
            log.debug("Combined PathSelectionRules for backupSet = {}", pathSelectionRules.getAllExcludes());
        }
        // Empty only when no config was given.
        return Optional.ofNullable(pathSelectionRules);
    }

    /**
     * Only reads the cache and never builds rules, so a plan absent from the cache yields empty
     * until one of the caching methods runs.
     */
    public Optional<PathSelectionRules> getPathSelectionRulesForPlanUid(final PlanUid planUid) {
        final PathSelectionRules result = pathSelectionRulesCache.get(planUid);
        return Optional.ofNullable(result);
    }

    public ExclusionsChecksumAggregate getChecksumAggregate(final Set<PlanUid> planUids) {
        // An empty request returns the empty aggregate rather than one with UNDEFINED system
        // digests.
        if (planUids.isEmpty()) {
            return ExclusionsChecksumAggregate.emptyChecksumAggregate();
        }

        SHA256Value systemExcludesDigest = ExclusionsChecksumAggregate.UNDEFINED;
        SHA256Value hostSystemExcludesDigest = ExclusionsChecksumAggregate.UNDEFINED;

        Map<PlanUid, SHA256Value> userExcludesDigests = new HashMap<>();

        // Plans missing from the cache get UNDEFINED user digests. The system and host digests
        // come from the last cached plan visited, since they are built from the same backup config
        // for every plan, and they stay UNDEFINED if no plan is cached.
        for (PlanUid p : planUids) {

            PathSelectionRules psr = pathSelectionRulesCache.get(p);

            if (psr == null) {
                userExcludesDigests.put(p, ExclusionsChecksumAggregate.UNDEFINED);
                continue;
            }

            systemExcludesDigest = psr.getSystemExcludes().getSHA256Checksum();
            hostSystemExcludesDigest = psr.getHostSystemExcludes().getSHA256Checksum();
            userExcludesDigests.put(p, psr.getUserExcludes().getSHA256Checksum());
        }

        return new ExclusionsChecksumAggregate(systemExcludesDigest, hostSystemExcludesDigest, userExcludesDigests);
    }

    /**
     * Resolves in two steps: plan uid to backup set id through the plan network, then id to config
     * through the backup layer. The result is empty if either step finds nothing, and a warning is
     * logged only for the first step.
     */
    private Optional<BackupSetConfig> getBackupSetConfigForPlanUid(final PlanUid planUid) {
        final Optional<BackupSetId> backupSetId = planNetworkService.getBackupSetIdForPlanUid(planUid);
        if (backupSetId.isPresent()) {
            return backupLayer.getBackupSetConfigById(backupSetId.get().asPrimitive());
        } else {
            log.warn("Did not find planNetwork.getBackupSetForPlanUid({})", planUid);
            return Optional.empty();
        }
    }

    /////////////////////////////////////
    // Event Listening
    /////////////////////////////////////

    public void ensureListening(final Set<PlanUid> planUids) {
        // Does nothing outside V3 networks, so no per-plan listeners are added there.
        if (planNetworkService.isNetworkUsingV3()) {
            backupConfigListener.ensureListening(planUids);
        }
    }


    @Override
    public JsonElement getDiagnostics() {
        final JsonObject diagObj = new JsonObject();
        diagObj.addProperty("BackgroundPriorityEnabled", processAlleviate.isRunningAtBackgroundPriority());
        diagObj.addProperty("CpuBindStrategy", processAlleviate.getCpuBindStrategy().name());
        diagObj.addProperty("IsV3Enabled", isV3Enabled());
        diagObj.addProperty("IsRootInstall", SystemProperties.isRootInstall());

        diagObj.addProperty("UserHomePath", getUserHome());
        diagObj.addProperty("MinimumBatteryPercentage", getMinimumBatteryPercentage());

        diagObj.addProperty("PathSelectionMetaHash", pathSelectionRulesCache.getPathSelectionMetaHash().toString());

        diagObj.add("AllPaths", JsonUtil.toJson(new ArrayList<>(getAllPaths())));
        diagObj.add("AllWatchedPaths", JsonUtil.toJson(new ArrayList<>(getAllWatchedPaths())));

        final JsonArray jArr = new JsonArray();
        for (PlanUid planUid : planNetworkService.getAllPlanUids(PlanType.BACKUP)) {
            final JsonObject planItems = new JsonObject();

            planItems.addProperty("BackupIntervalMs", getBackupInterval(planUid));
            planItems.add("BackupRunWindow", JsonUtil.toJson(getBackupRunWindow(planUid)));
            planItems.addProperty("VSSBackupOpenFiles", getBackupOpenFilesForPlanUid(planUid));
            planItems.addProperty("ScanIntervalMs", getScanInterval(planUid));
            planItems.add("PathSelectionRules",
                JsonUtil.toJson(getPathSelectionRulesForPlanUid(planUid).orElse(null)));
            planItems.addProperty("PlanUid", planUid.asPrimitive());
            jArr.add(planItems);
        }

        diagObj.add("Plans", jArr);
        return diagObj;
    }
}
