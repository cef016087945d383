/*
 * Keeps engine settings in step with the backup layer's configuration. It registers as a listener
 * on service-wide items (minimum battery percent, the backup set list, system and host system
 * excludes) and on each backup set's own items. Backup set items are grouped by plan: one
 * V3BackupSetConfigListener per plan UID lives in backupSetConfigListenerMap and is attached to
 * every backup set of that plan, while knownBackupSetConfigMap records which configs have
 * listeners attached. A BackupSetsModifiedEvent is handled here by diffing that record against the
 * backup layer's current list, and every other event goes to a Listener built on the settings
 * service.
 */
package com.renrilin.engine.v3.settings;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.engine.v3.IBackupLayerAdapter;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.event.internal.IBackupSetConfigListener;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;

class V3EngineSettingServiceBackupConfigListener implements IListener {

	private static final Logger log = LoggerFactory.getLogger(V3EngineSettingServiceBackupConfigListener.class, "V3E::");

	private final IBackupSetConfigListener backupSetConfigListener;
	private final Listener delegate;
	private final V3EngineSettingsService engineSettingService;
	private final IBackupLayerAdapter backupLayer;
	private final IPlanNetworkService planNetworkService;

	/**
	 * One shared listener per plan UID. It is read and written only while holding this object's
	 * monitor, which every shown caller of the start and stop helpers holds.
	 */
	@GuardedBy("this")
	private final HashMap<PlanUid, V3BackupSetConfigListener> backupSetConfigListenerMap;

	/**
	 * Maps backup set id to the config that had listeners attached, and is the baseline
	 * handleEvent diffs against. A config whose plan UID could not be resolved is never entered,
	 * so the next diff counts it as added again.
	 */
	private final Map<Long, BackupSetConfig> knownBackupSetConfigMap;

	public V3EngineSettingServiceBackupConfigListener(
		final V3EngineSettingsService engineSettingService,
		final IBackupSetConfigListener backupSetConfigListener,
		final IBackupLayerAdapter backupLayer,
		final IPlanNetworkService planNetworkService) {
		this.backupSetConfigListener = Objects.requireNonNull(backupSetConfigListener);
		this.backupLayer = Objects.requireNonNull(backupLayer);
		this.planNetworkService = Objects.requireNonNull(planNetworkService);
		this.engineSettingService = Objects.requireNonNull(engineSettingService);
		// Receives every event that is not a BackupSetsModifiedEvent, on behalf of the settings
		// service.
		this.delegate = new Listener(engineSettingService);
		this.backupSetConfigListenerMap = new HashMap<>();
		this.knownBackupSetConfigMap = new ConcurrentHashMap<>();
	}

	/**
	 * Returns a read-only view, not a copy, so later starts and stops show through it.
	 */
	final synchronized Map<Long, BackupSetConfig> getKnownBackupSetConfigMap() {
		return Collections.unmodifiableMap(this.knownBackupSetConfigMap);
	}

	public void startListening() {
		log.debug("STARTING");
		final Stopwatch sw = Stopwatch.createStarted();
		log.debug("Known BackupSetConfig list size {}", knownBackupSetConfigMap.size());
		// Read outside the lock for the same reason given in ensureListening.
		final Set<BackupSetConfig> backupSetConfigs = getRelevantBackupSetConfigs();
		synchronized (this) {
			this.startListeningToBackupSetConfigs(backupSetConfigs);
		}

		// Both service-level listeners are added while holding the monitor of the object
		// getServiceConfig returns. The backup config below is handled the same way.
		synchronized (this.backupLayer.getServiceConfig()) {
			final ServiceConfig sc = this.backupLayer.getServiceConfig();

			sc.serviceBackup.minimumBatteryPercent.addListener(this, ServiceBackupConfig.Events.BatteryPercentModifiedEvent.class);
			sc.serviceBackup.backup.backupSets.addListener(this, BackupConfig.Events.BackupSetsModifiedEvent.class);
		}

		// Traffic shaping changes go straight to the settings service, not through this class.
		this.backupLayer.addTrafficShapingListener(this.engineSettingService);

		synchronized (this.backupLayer.getBackupConfig()) {
			final BackupConfig bc = this.backupLayer.getBackupConfig();

			bc.systemExcludes.addListener(this, BackupConfig.Events.SystemExcludesModifiedEvent.class);
			bc.hostSystemExcludes.addListener(this, BackupConfig.Events.HostSystemExcludesModifiedEvent.class);
		}

		log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
	}

	private void startListeningToBackupSetConfigs(final Collection<BackupSetConfig> backupSetConfigs) {
		backupSetConfigs.forEach(bsConfig -> {
			startListeningToBackupSetConfig(bsConfig);
		});
	}

	public void stopListening() {
		// Mirrors startListening, except that the service and backup config listeners are removed
		// without taking those objects' monitors.
		final Set<BackupSetConfig> backupSetConfigs = getRelevantBackupSetConfigs();
		synchronized (this) {
			this.stopListeningToBackupSetConfigs(backupSetConfigs);
		}

		final ServiceBackupConfig serviceBackupConfig = this.backupLayer.getServiceConfig().serviceBackup;
		serviceBackupConfig.minimumBatteryPercent.removeListener(this);
		serviceBackupConfig.backup.backupSets.removeListener(this);
		this.backupLayer.removeTrafficShapingListener(this.engineSettingService);
		this.backupLayer.getBackupConfig().systemExcludes.removeListener(this);
		this.backupLayer.getBackupConfig().hostSystemExcludes.removeListener(this);
	}

	private void stopListeningToBackupSetConfigs(final Collection<BackupSetConfig> backupSetConfigs) {
		backupSetConfigs.forEach(bsConfig -> {
			stopListeningToBackupSetConfig(bsConfig);
		});
	}

	@Override
	public void handleEvent(final IEvent event) {
		// Only changes to the backup set list are handled here. Other events, including battery
		// and excludes changes, are forwarded.
		if (event instanceof BackupConfig.Events.BackupSetsModifiedEvent) {
			log.debug("Handling BackupSetsModifiedEvent");
			final Set<BackupSetConfig> newBackupSetConfigs = getRelevantBackupSetConfigs();
			synchronized (this) {
			// A copy is needed because Sets.difference returns live views, and stopping a set
			// removes it from knownBackupSetConfigMap, which would otherwise change the views
			// mid-way. For example, known {A, B} and new {B, C} give removed {A} and added {C},
			// and B keeps its listeners.
			final Set<BackupSetConfig> currentBsConfigSet = Sets.newHashSet(this.knownBackupSetConfigMap.values());

			// we only want to stop listening to the backup sets that were actually deleted.
			final Sets.SetView<BackupSetConfig> removedBSConfigs = Sets.difference(currentBsConfigSet, newBackupSetConfigs);
			stopListeningToBackupSetConfigs(removedBSConfigs);
			log.info("BackupSetConfigs removed {}", removedBSConfigs.size());

			final Sets.SetView<BackupSetConfig> addedBSConfigs = Sets.difference(newBackupSetConfigs, currentBsConfigSet);
			startListeningToBackupSetConfigs(addedBSConfigs);
			log.info("BackupSetConfigs added {}", addedBSConfigs.size());
			}
		} else {
			log.debug("Delegating");
			delegate.handleEvent(event);
		}
	}

	/**
	 * Callers must hold this object's monitor, since backupSetConfigListenerMap is read and
	 * written here.
	 */
	@VisibleForTesting
	void startListeningToBackupSetConfig(final BackupSetConfig config) {
		final BackupSetId backupSetId = BackupSetId.of(config.getId());
		final Optional<PlanUid> planUid = this.planNetworkService.getPlanUidForBackupSetId(backupSetId);
		// Without a plan UID the config is neither recorded nor listened to. ensureListening
		// attaches it later, once the plan network maps that plan.
		if (planUid.isEmpty()) {
			log.info("Unable to find planUid for backupSetId={}, not listening to config changes until PlanNetworkUpdatedEvent.", backupSetId);
			return;
		}

		//by adding an entry to a map, only once, we protect the add listener for duplicate listeners
		this.knownBackupSetConfigMap.put(config.getId(), config);
		// Backup sets of the same plan share one listener, created when the first set of that plan
		// is seen.
		V3BackupSetConfigListener listener = this.backupSetConfigListenerMap.get(planUid.get());
		if (listener == null) {
			listener = new V3BackupSetConfigListener(planUid.get(), this.backupSetConfigListener);
			this.backupSetConfigListenerMap.put(planUid.get(), listener);
		}

		config.backupPaths.pathSet.addListener(listener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
		config.backupPaths.userExcludes.addListener(listener, BackupPathsConfig.Events.UserExcludesModifiedEvent.class);
		config.retentionPolicy.backupFrequency.addListener(listener, RetentionPolicyConfig.Events.BackupFrequencyModifiedEvent.class);
		// Scan interval and scan time both report as ScanTimeModifiedEvent.
		config.scanInterval.addListener(listener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
		config.scanTime.addListener(listener, BackupSetConfig.Events.ScanTimeModifiedEvent.class);
		config.backupRunWindow.addListener(listener, BackupSetConfig.Events.BackupRunWindowModifiedEvent.class);
	}

	private void stopListeningToBackupSetConfig(final BackupSetConfig config) {
		final BackupSetId backupSetId = BackupSetId.of(config.getId());
		final Optional<PlanUid> planUid = this.planNetworkService.getPlanUidForBackupSetId(backupSetId);
		// When either the plan UID or its listener can't be found, nothing is detached and the
		// config stays in knownBackupSetConfigMap.
		if (planUid.isEmpty()) {
			log.warn("Unable to map backupSetId={} to planUid. Unable to stop listening to config changes.", backupSetId);
			return;
		}
		final V3BackupSetConfigListener listener = this.backupSetConfigListenerMap.get(planUid.get());
		if (listener == null) {
			log.warn("Unable to find listener for planUid={}, nothing to stop", planUid.get());
			return;
		}

		config.backupPaths.pathSet.removeListener(listener);
		config.backupPaths.userExcludes.removeListener(listener);
		config.retentionPolicy.backupFrequency.removeListener(listener);
		config.scanInterval.removeListener(listener);
		config.scanTime.removeListener(listener);
		config.backupRunWindow.removeListener(listener);

		// Drops the plan's shared listener entry, so the next start for any set of that plan
		// creates a new listener.
		backupSetConfigListenerMap.remove(planUid.get());
		knownBackupSetConfigMap.remove(config.getId());
	}

	/**
	 * Returns a fresh mutable copy of the backup layer's current configs, so diffs and loops don't
	 * see later changes to the source.
	 */
	private Set<BackupSetConfig> getRelevantBackupSetConfigs() {
		return Sets.newHashSet(this.backupLayer.getBackupSetConfigs());
	}

	//When planUid has more than one backupsets, we attach only one listener to that planuid.
	//in case we get a PlanNetworkEvent update, we need to be able to attach  backupsetconfiglistener for all planUids.
	//ensures we have listener attached for all planUids
	//if we have multiple backupsets that belong to same planUid, we only attach one listener.
	public void ensureListening(final Set<PlanUid> planUids) {
		for (final PlanUid planUid : planUids) {
			final Optional<BackupSetId> backupSetId = this.planNetworkService.getBackupSetIdForPlanUid(planUid);
			if (backupSetId.isPresent()) {
				// Read outside the lock: the backup sets item fires BackupSetsModifiedEvent while holding
				// its own monitor, so taking that monitor under this lock could deadlock with handleEvent.
				final Optional<BackupSetConfig> backupSetConfig = this.backupLayer.getBackupSetConfigById(backupSetId.get().asPrimitive());
				synchronized (this) {
				// A plan that already has a listener is skipped, so each plan gets one listener
				// however many backup sets it has. Only the single backup set id the plan network
				// returns for the plan is started.
				if (!this.backupSetConfigListenerMap.containsKey(planUid)) {
					if (backupSetConfig.isPresent()) {
						log.debug("Ensuring listening is enabled for backupSetConfig={}", backupSetConfig);
						startListeningToBackupSetConfig(backupSetConfig.get());
					} else {
						log.warn("Unable to find backupSetConfig for backupSetid={}", backupSetId);
					}
				}
				}
			} else {
				log.warn("Unable to find backupSetId for plan={}", planUid);
			}
		}
	}

}
