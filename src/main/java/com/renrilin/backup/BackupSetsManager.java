package com.renrilin.backup;

import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.fileactivity.IFileActivityService;
import com.renrilin.engine.v3.fileactivity.scan.ScheduledScanReason;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.plan.PlanType;
import com.renrilin.utils.IPatternList;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The backup sets of a {@link BackupManager}: their scan state and scan requests. Scanning
 * itself is the V3 engine's file activity service, asked here for a full scan of a set's plan.
 */
public class BackupSetsManager {

    private static final Logger log = LoggerFactory.getLogger(BackupSetsManager.class);

    private final BackupManager manager;
    private final ScanTimeUtil scanTimeUtil = new ScanTimeUtil();
    private volatile boolean scannerStarted = true;
    private volatile boolean updateInProgress;
    private volatile IPatternList cloudPreservationExclusions;

    BackupSetsManager(BackupManager manager) {
        this.manager = manager;
    }

    /** The scan stats of every backup set, empty for a set that has none yet. */
    public Collection<Optional<IScanStats>> getAllScanStats() {
        final List<Optional<IScanStats>> all = new ArrayList<>();
        for (BackupSetConfig set : manager.getConfig().backupSets.values()) {
            all.add(manager.getScanStats(set.getId()));
        }
        return all;
    }

    public boolean isScanInProgress() {
        return getAllScanStats().stream().anyMatch(s -> s.isPresent() && s.get().isScanning());
    }

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    /** True when a set scanned daily at a time of day has not completed the scan last due. */
    public boolean anyBackupSetMissedScheduledDailyScan() {
        for (BackupSetConfig set : manager.getConfig().backupSets.values()) {
            final Long interval = set.scanInterval.getValue();
            if (interval == null || !scanTimeUtil.isScheduledDailyScan(interval)) {
                continue;
            }
            final Optional<IScanStats> stats = manager.getScanStats(set.getId());
            if (stats.isEmpty()) {
                continue;
            }
            final LocalTime scanTime = scanTimeUtil.parseTimeSafe(set.scanTime.getValue());
            if (scanTimeUtil.missedScheduledDailyScan(scanTime, interval, stats.get().getLastCompletedScanDate())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for a full scan of the given sets (all backup plans when none is given). Without
     * {@code scanNow} the sets wait for their next scheduled scan.
     */
    public void rescan(boolean checkForDeletes, boolean scanNow, Long... backupSetIds) {
        if (!scannerStarted || !scanNow) {
            log.info("Rescan left to the next scheduled scan. started={}, scanNow={}", scannerStarted, scanNow);
            return;
        }
        final IPlanNetworkService planNetworkService = DependencyInjectionBridge.getDependency(IPlanNetworkService.class);
        final IFileActivityService fileActivityService = DependencyInjectionBridge.getDependency(IFileActivityService.class);
        final Set<PlanUid> plans;
        if (backupSetIds.length == 0) {
            plans = planNetworkService.getAllPlanUids(PlanType.BACKUP);
        } else {
            plans = new HashSet<>();
            for (Long id : backupSetIds) {
                planNetworkService.getPlanUidForBackupSetId(BackupSetId.of(id)).ifPresent(plans::add);
            }
        }
        for (PlanUid planUid : plans) {
            log.info("Rescan of plan={} checkForDeletes={}", planUid, checkForDeletes);
            fileActivityService.rescheduleFullScanImmediately(planUid, Optional.of(checkForDeletes),
                    ScheduledScanReason.PRIORITIZE_REQUESTED_SCAN, Optional.empty());
        }
    }

    public void startScan() {
        scannerStarted = true;
    }

    public void stopScanner() {
        scannerStarted = false;
    }

    /** The sets changed: every client reports its usage again. */
    public void updateBackupSets() {
        updateInProgress = true;
        try {
            for (IBackupClient client : manager.getBackupClients()) {
                client.updateAndSendBackupUsageStats(false, false);
            }
        } finally {
            updateInProgress = false;
        }
    }

    /** The engine's file activity monitor watches the selected paths itself; nothing to change here. */
    public void updateWatchPaths() {
        log.debug("Watch paths are kept by the file activity monitor");
    }

    /** Scheduled files go with the engine's next backup session; there is no separate queue to flush. */
    public void flushScheduledFiles(long waitTime) {
        log.debug("No scheduled files to flush. waitTime={}", waitTime);
    }

    public void setCloudPreservationExclusions(IPatternList exclusions, boolean setup) {
        this.cloudPreservationExclusions = exclusions;
        log.info("Cloud preservation exclusions {}: {}", setup ? "set up" : "changed", cloudPreservationExclusions);
    }
}
