/*
 * Turns internal V3 engine events into the backup layer's events and client updates. After
 * register(), the engine event bus delivers each event to the matching @Subscribe handler.
 * Handlers look up a BackupClientV3 by destination guid through the BackupController, and map plan
 * uids to backup set ids through the SocialNetworkModel. Backup start and stop become
 * BackupStartedEvent and BackupStoppedEvent, sent through the controller. Scan and stats events
 * refresh V3 scan stats and send scan events on each client. Battery block changes are reposted to
 * the system bus, and added backup sessions trigger a ready-status notification per destination.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.Computer;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.event.BatteryBlockChangedEvent;
import com.ixlatra.service.event.IServiceEvent;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.event.internal.BackupPlanScanV3StartedEvent;
import com.renrilin.engine.v3.event.internal.BackupPlanScanV3StoppedEvent;
import com.renrilin.engine.v3.event.internal.BackupSessionsV3AddedEvent;
import com.renrilin.engine.v3.event.internal.BackupStatsV3UpdateEvent;
import com.renrilin.engine.v3.event.internal.BackupV3StartedEvent;
import com.renrilin.engine.v3.event.internal.BackupV3StoppedEvent;
import com.renrilin.engine.v3.event.internal.BatteryBlockV3ChangedEvent;
import com.renrilin.engine.v3.event.internal.PlanStatsV3UpdateEvent;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class BackupV3EngineEventAdapter {
    private static final Logger log = LoggerFactory.getLogger(BackupV3EngineEventAdapter.class, "V3E::");

    private final BackupController bc;
    private final AgentEventBus<IServiceEvent> systemEventBus;
    private final AgentEventBus<IServiceEvent> engineEventBus;
    private final SocialNetworkModel socialNetwork;

    /**
     * Both injected Guava event buses are wrapped in AgentEventBus. The engine bus is the one
     * bound under the name "v3Engine". The system bus is only posted to here and never subscribed
     * to.
     */
    @Inject
    public BackupV3EngineEventAdapter(final BackupController backupController,
                              final SocialNetworkModel socialNetworkModel,
                              final EventBus systemEventBus,
                              final @Named("v3Engine") EventBus engineEventBus) {
        this.bc = backupController;
        this.systemEventBus = new AgentEventBus<IServiceEvent>(systemEventBus);
        this.engineEventBus = new AgentEventBus<IServiceEvent>(engineEventBus);
        this.socialNetwork = socialNetworkModel;
    }

    public void register() {
        engineEventBus.register(this);
    }

    public void unregister() {
        engineEventBus.unregister(this);
    }

    /**
     * Returns early with a warning if the destination has no client or the plan has no backup set
     * id. Otherwise it logs the plan's progress and sends a BackupStartedEvent. The files and
     * bytes still to do come from the client's combined stats (getStats() with no plan) filtered
     * by backup set id, while the progress log uses the plan-only stats. Any exception is caught
     * and logged together with the event.
     */
    @Subscribe
    public void onBackupStarted(final BackupV3StartedEvent event) {
        try {
            log.debug("{}", event);
            final BackupClientV3 client = getV3Client(event.getDestinationGuid());
            if (client == null) {
                log.warn("BackupClientV3 missing for {}", event);
                return;
            }

            final PlanUid planUid = event.getPlanUid();
            Optional<BackupSetId> oBsId = socialNetwork.getBackupSetIdForPlanUid(planUid);
            if (oBsId.isEmpty()) {
                log.warn("BackupSetId not found for specified PlanUid {}", planUid);
                return;
            }
            // asPrimitive unwraps the id to the long that the stats lookups and BackupStartedEvent
            // take.
            long backupSetId = oBsId.get().asPrimitive();
            final BackupClientStats singlePlanStats = client.getStats(planUid);

            // update logging
            log.info("== Backup STARTED! {}, throttler={}, PlanUid={}, BackupSetId={}",
                singlePlanStats.toProgressString(backupSetId), bc.getThrottlerInfo(), planUid, backupSetId);

            // gather stats
            final BackupClientStats stats = client.getStats();
            final FileTodoStats fts = stats.getFileTodoStats(backupSetId);
            final int numFilesTodo = fts.getNumRemainingFilesToBackup();
            final long numBytesTodo = fts.getNumRemainingSourceBytes();

            // generate event
            sendEvent(new BackupStartedEvent(client, numFilesTodo, numBytesTodo, backupSetId));
        } catch (Exception e) {
            log.warn("{}", event, e);
        }
    }

    /**
     * Does the same client and backup set lookups as onBackupStarted, with the same early returns
     * and catch. The engine's backup result is mapped to a BackupStopCode, which chooses the log
     * wording: NONE logs COMPLETED, and any other code logs STOPPED with that code.
     */
    @Subscribe
    public void onBackupStopped(final BackupV3StoppedEvent event) {
        try {
            log.debug("{}", event);
            final BackupClientV3 client = getV3Client(event.getDestinationGuid());

            if (client == null) {
                log.warn("BackupClientV3 missing for {}", event);
                return;
            }

            Optional<BackupSetId> oBsId = socialNetwork.getBackupSetIdForPlanUid(event.getPlanUid());
            if (oBsId.isEmpty()) {
                log.warn("BackupSetId not found for specified PlanUid {}", event.getPlanUid());
                return;
            }

            final BackupClientStats singlePlanStats = client.getStats(event.getPlanUid());
            final BackupStopCode stopReasonCode = V3ToV1StatsUtil.getStopReason(event.getBackupResult());

            log.info("== Backup {}! {}, PlanUid={}, BackupSetId={}",
                stopReasonCode == BackupStopCode.NONE ? "COMPLETED" : "STOPPED (" + stopReasonCode + ")",
                singlePlanStats.toProgressString(oBsId.get().asPrimitive()),
                event.getPlanUid(),
                oBsId.get()
            );

            //
            // finished
            //
            if (stopReasonCode.isComplete()) {
                // update stats
                final FileTodoStats fts = singlePlanStats.getFileTodoStats(oBsId.get().asPrimitive());
                // On a complete stop, remaining files for this backup set are read from the plan's
                // own stats. A count above zero is only logged as a warning; it does not change
                // the stop code sent below.
                final int numFilesTodo = fts.getNumRemainingFilesToBackup();
                boolean done = (numFilesTodo == 0);
                // logging
                if (!done) {
                    log.warn("Backup completed but {} files todo. {}", numFilesTodo, client.getIdPair());
                }
            }

            // TODO: Determine what these files retriedFiles correspond to and if they're needed for logging
            final Collection<File> retries = Collections.emptyList();
            // generate event
            sendEvent(new BackupStoppedEvent(client, stopReasonCode, oBsId.get().asPrimitive(), retries, event.getBackupResult().getNumFileErrors()));
        } catch (Exception e) {
            log.warn("{}", event, e);
        }
    }

    /**
     * Handle stats update for a particular plan/destinationGuid
     */
    @Subscribe
    public void onBackupStatsUpdate(final BackupStatsV3UpdateEvent event) {
        // Unlike the backup start and stop handlers, this one has no try/catch. The stats-changed
        // event is sent before the client's V3 scan stats are repopulated.
        log.trace("BackupStatsUpdateEvent received: {}", event);
        DestinationGuid destGuid = event.getDestinationGuid();
        // Calls the BackupController directly, which is the same lookup getV3Client performs.
        BackupClientV3 clientV3 = bc.getBackupClientV3(destGuid.asPrimitive());
        if (clientV3 != null) {
            clientV3.sendStatsChangedEvent();
            // updates the scanStats info for v3
            clientV3.populateV3ScanStats();
        } else {
            log.warn("Unable to acquire BackupClientV3 object from destination guid: {}", destGuid);
        }
    }

    /**
     * Handle plan specific stats update
     */
    @Subscribe
    public void onPlanStatsUpdate(final PlanStatsV3UpdateEvent event) {
        log.trace("PlanStatsV3UpdateEvent received: {}", event);
        Optional<PlanUid> planUid = event.getPlanUid();
        // The plan uid only decides whether to go on. It does not select destinations, so the
        // client of every available ARCHIVE_V3 destination is refreshed.
        if (planUid.isEmpty()) {
            log.warn("Unable to issue PlanStatsV3UpdateEvent, planUid not found, event={}", event);
            return;
        }
        // go through all available v3 destinations, update V3 scan stats for each
        for (Computer dest : socialNetwork.getAvailableDestinations(Optional.of(ArchiveType.ARCHIVE_V3))) {
            // A destination with a null guid is skipped like one without a client, without calling
            // DestinationGuid.of; the scan handlers below do the same.
            BackupClientV3 client = dest.getDestinationGuid() == null ? null : getV3Client(DestinationGuid.of(dest.getDestinationGuid()));
            if (client == null) {
                log.debug("Unable to update plan stats for destination={}, BackupClientV3 not found.", dest.getDestinationGuid());
                continue;
            }
            // updates the scanStats info for v3
            client.populateV3ScanStats();
        }
    }

    /**
     * Generate scan started event for each v3 destination
     */
    @Subscribe
    public void onScanStarted(final BackupPlanScanV3StartedEvent event) {
        log.trace("ScanV3StartedEvent received: {}", event);
        Optional<PlanUid> planUid = event.getPlanUid();
        if (planUid.isEmpty()) {
            log.warn("Unable to issue ScanStartedEvent, planUid not found, event={}", event);
            return;
        }
        // Scan events carry a backup set id, so a plan without one stops the handler before any
        // destination is touched.
        Optional<BackupSetId> oBsConfigId = socialNetwork.getBackupSetIdForPlanUid(planUid.get());
        if (oBsConfigId.isEmpty()) {
            log.warn("Unable to issue ScanStartedEvent, BackupSet no found for planUid {}", planUid.get());
            return;
        }
        BackupSetId backupSetId = oBsConfigId.get();
        // go through all available v3 destinations, get BackupClientV3 and update stats
        for (Computer dest : socialNetwork.getAvailableDestinations(Optional.of(ArchiveType.ARCHIVE_V3))) {
            BackupClientV3 client = dest.getDestinationGuid() == null ? null : getV3Client(DestinationGuid.of(dest.getDestinationGuid()));
            if (client == null) {
                log.warn("onScanStarted: BackupClientV3 not found for destination={}", dest.getDestinationGuid());
                continue;
            }
            // Scan stats are repopulated, with the true flag, before ScanStartedEvent is sent on
            // the client. This gives one event per destination that has a client; for example, two
            // such V3 destinations yield two events for the same backup set id.
            client.populateV3ScanStats(true);
            client.sendEvent(new ScanStartedEvent(backupSetId.asPrimitive()));
        }
    }

    /**
     * Generate scan stopped event for each v3 destination
     */
    @Subscribe
    public void onScanStopped(final BackupPlanScanV3StoppedEvent event) {
        log.trace("BackupPlanScanV3StoppedEvent received: {}", event);
        Optional<PlanUid> planUid = event.getPlanUid();
        if (planUid.isEmpty()) {
            log.debug("Unable to issue ScanStoppedEvent, planUid not found, event={}", event);
            return;
        }
        Optional<BackupSetId> oBsConfigId = socialNetwork.getBackupSetIdForPlanUid(planUid.get());
        if (oBsConfigId.isEmpty()) {
            log.warn("Unable to issue ScanStoppedEvent, BackupSet not found for planUid {}", planUid.get());
            return;
        }
        // go through all available v3 destinations, get BackupClientV3 and update stats
        for (Computer dest : socialNetwork.getAvailableDestinations(Optional.of(ArchiveType.ARCHIVE_V3))) {
            BackupClientV3 client = dest.getDestinationGuid() == null ? null : getV3Client(DestinationGuid.of(dest.getDestinationGuid()));
            if (client == null) {
                log.warn("onScanStopped: BackupClientV3 not found for destination={}", dest.getDestinationGuid());
                continue;
            }
            // Stats are repopulated first, so the IScanStats read next from the backup manager for
            // this backup set is the refreshed one. ScanStoppedEvent carries those stats and the
            // event's completion flag, and a stats-changed event follows.
            client.populateV3ScanStats(true);
            IScanStats scanStats = client.getBackupManager().getV3ScanStats(oBsConfigId.get());

            client.sendEvent(new ScanStoppedEvent(oBsConfigId.get().asPrimitive(), event.isComplete(), scanStats));

            // refresh the client state after the scan
            client.sendStatsChangedEvent();
        }
    }

    /**
     * Forward battery block changes to the system event bus
     */
    @Subscribe
    public void onBatteryBlockV3ChangedEvent(final BatteryBlockV3ChangedEvent event) {
        log.info("BatteryBlockV3ChangedEvent received: {}", event);
        boolean blocked = event.isBlocked();
        // The engine event's blocked flag is reposted on the system bus as a
        // BatteryBlockChangedEvent, with this adapter as its source.
        systemEventBus.yoloPost(new BatteryBlockChangedEvent(this, blocked));
    }

    @Subscribe
    public void onBackupSessionsAddedEvent(BackupSessionsV3AddedEvent event) {
        // generate a unique destinationId from the BackupSessionsAdded
        // convert to a backup client
        // if this backup client is not available, ignore and continue
        // call notifyDestinationBackupReadyStatus against the backup client
        Set<DestinationGuid> processedDestinations = new HashSet<>();
        for (BackupSessionId backupSessionId : event.getAddedBackupSessions()) {
            DestinationGuid guid = backupSessionId.getDestinationGuid();
            // Several sessions can share one destination, so the set limits each destination to
            // one client notification per event; for example, sessions on A, A and B give two
            // notifications. The guid is recorded before the client lookup, so a destination
            // without a client is not looked up again.
            if (processedDestinations.contains(guid)) {
                continue;
            }
            processedDestinations.add(guid);
            BackupClientV3 backupClientV3 = getV3Client(guid);
            if (backupClientV3 == null) {
                log.info("No backup client found for destinationGuid={}", guid);
                continue;
            }
            backupClientV3.notifyDestinationBackupReadyStatus();
        }
    }

    //
    // Helpers
    //
    private BackupClientV3 getV3Client(DestinationGuid destGuid) {
        // Unwraps the guid for the BackupController lookup; callers treat a null result as no
        // client for that destination.
        return bc.getBackupClientV3(destGuid.asPrimitive());
    }

    /**
     * Backup events built in this class are sent through the BackupController, not through either
     * event bus.
     */
    private void sendEvent(IBackupEvent event) {
        bc.sendEvent(event);
    }

}
