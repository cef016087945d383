/*
 * Pauses and resumes backups on the V1 archive path by setting per-set resume timestamps on the
 * backup client of each target computer. A pause stamps a future resume time, clears the set as
 * the requested target, stops the running backup and wakes the selector. A resume stamps the
 * current time, can optionally raise the resumed pairs to highest priority, flushes scheduled
 * files and wakes the selector. Both paths end by sending the affected clients' stats to the UI
 * service.
 */
package com.renrilin.service.backup.pause.delegate;

import com.ixlatra.service.ui.UIService;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.keys.AbstractGuid;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.backup.BackupService;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PauseBackupDelegateV1 implements IPauseBackupDelegate {

    @PropertyContainer
    public static class Config {
        /**
         * The value is read through getMillis() each time resumeBackups runs, so the default of 30
         * seconds is passed on as 30000 ms.
         */
        @Property(
                name = "v3.backup.session.pause.v1.flush.timeout.seconds",
                defaultValue = "30",
                requiresRestart = false)
        @PropertyDescription("The maximum number of seconds the pause backup delegate v1 will wait to flush before timing out")
        public static TimeProperty FLUSH_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);
    }
    private static final Logger log = LoggerFactory.getLogger(PauseBackupDelegateV1.class);

    private final UIService ui;
    private final BackupService backupService;

    @Inject
    public PauseBackupDelegateV1(UIService ui, BackupService backupService) {
        this.ui = Objects.requireNonNull(ui);
        this.backupService = Objects.requireNonNull(backupService);
    }

    @Override
    public void pauseBackup(BackupSetId backupSetId, ComputerGuid target, long durationMinutes) {
        log.debug("Pause requested for backupSetId={}, target={} durationMinutes={}", backupSetId, target, durationMinutes);

        long resumeTime = calculateResumeTime(durationMinutes);
        long targetGuid = target.asPrimitive();
        Long backupSetIdPrimitive = backupSetId.asPrimitive();

        // The clock is read again here, after the resume time was computed. A duration of zero or
        // less therefore gives a resume time at or before now, and the request is logged and
        // ignored without touching the client.
        long now = Time.getNowInMillis();
        if (resumeTime <= now) {
            log.warn("Not pausing, resumeTime={} <= now={}", resumeTime, now);
            return;
        }

        // If the target has no backup client, the method returns with a warning before any
        // timestamp is set or any backup is stopped.
        IBackupClient backupClient = backupService.getBackupClient(targetGuid);
        if (backupClient == null) {
            log.warn("Unable to pause backup, given targetGuid is not found (guid={}).", targetGuid);
            return;
        }
        // The resume time is stored against this backup set id on the client, before the backup is
        // stopped with the PAUSED code and the selector is woken.
        backupClient.setResumeTimestamp(backupSetIdPrimitive, resumeTime);

        // "deselect" the paused backup
        backupService.clearRequestedBackupTarget(backupClient, backupSetIdPrimitive);

        // actually pause by stopping the backup
        backupClient.stopBackup(BackupStopCode.PAUSED);

        // wake up the selector and send the UI stats
        backupService.wakeupSelector(WakeupCode.PauseBackup);
        updateBackupStats(backupClient);
    }

    @Override
    public void resumeBackups(Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap, boolean force) {
        log.debug("Resume requested for backupSetTargetMap={} force={}", backupSetTargetMap, force);

        // A single "now" timestamp is shared by every pair, and it replaces any future resume time
        // set by an earlier pause.
        long resumeTime = Time.getNowInMillis();
        Map<BackupSetId, Set<ComputerGuid>> backupsToResume = new HashMap<>();
        // Only pairs whose target client exists are collected into backupsToResume, so the
        // priority request and the UI stats below cover just the pairs that were actually stamped.
        for (Map.Entry<BackupSetId, Set<ComputerGuid>> entry : backupSetTargetMap.entrySet()) {
            BackupSetId backupSetId = entry.getKey();
            for (ComputerGuid targetComputerGuid : entry.getValue()) {
                long targetGuid = targetComputerGuid.asPrimitive();
                Long backupSetIdPrimitive = backupSetId.asPrimitive();
                IBackupClient target = backupService.getBackupClient(targetGuid);
                if (target == null) {
                    log.warn("Unable to resume backup, given targetGuid is not found. backupSetId={} targetGuid={} backups={}", backupSetId, targetGuid, backupSetTargetMap);
                    continue;
                }
                log.debug("Updating resumeTimeStamp. target={} backupSetId={} resumeTime={}(now)", targetGuid, backupSetId, resumeTime);
                target.setResumeTimestamp(backupSetIdPrimitive, resumeTime);
                // putIfAbsent followed by get builds one set of targets per backup set id, and a
                // target that repeats is added only once.
                backupsToResume.putIfAbsent(backupSetId, new HashSet<>());
                backupsToResume.get(backupSetId).add(targetComputerGuid);
            }
            // A set whose targets were all missing gets no map entry, so it is only logged and is
            // left out of the steps below.
            if (!backupsToResume.containsKey(backupSetId)) {
                log.warn("No backups to resume for backup set. backupSetId={} backups{}", backupSetId, backupSetTargetMap);
            }
        }
        if (force) {
            // When forced, the backup service is asked to put the resumed pairs at highest
            // priority. A false return is only logged, and the flush and wakeup still run.
            boolean success = backupService.setHighestPriorityRequestedBackup(backupsToResume);
            if (!success) {
                log.info("No backups available to be force requested. backups={}", backupsToResume);
            }

        }
        // Scheduled files are flushed, bounded by the configured timeout, before the selector is
        // woken.
        backupService.flushScheduledFiles(Config.FLUSH_TIMEOUT.getMillis());
        backupService.wakeupSelector(WakeupCode.PauseBackup);
        updateBackupStats(backupsToResume);
    }
    private void updateBackupStats(Map<BackupSetId, Set<ComputerGuid>> backupSetTargetMap) {
        // Targets from all sets are flattened and passed through distinct(), so a target shared by
        // several sets gets one stats message.
        backupSetTargetMap.values()
                          .stream()
                          .flatMap(Collection::stream)
                          .distinct()
                          .map(AbstractGuid::asPrimitive)
                          .map(backupService::getBackupClient)
                          .forEach(this::updateBackupStats);
    }

    /**
     * Builds a BackupStatsMessage from the client's current stats and sends it through the UI
     * service.
     */
    private void updateBackupStats(IBackupClient target) {
        BackupClientStats stats = target.getStats();
        final BackupStatsMessage message = new BackupStatsMessage(stats);
        ui.send(message);
    }

    /**
     * TimeUnit.SECONDS.toMillis(60) is 60000 ms per minute, so a 5-minute pause gives now + 300000
     * ms.
     */
    private long calculateResumeTime(long durationMinutes) {
        return Time.getNowInMillis() + durationMinutes * TimeUnit.SECONDS.toMillis(60);
    }
}
