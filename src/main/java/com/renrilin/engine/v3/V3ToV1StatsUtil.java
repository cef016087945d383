/*
 * Turns the v3 engine's destination, out-of-space, plan and per-session summaries into a single
 * BackupClientStats, so v1-style consumers can build a BackupStatus from it. buildV1Stats first
 * sets the system-wide flags, then totals from the small aggregate helpers, and then walks each
 * session and each plan. Each session and plan is resolved from its PlanUid to a backup set
 * through the SocialNetworkModel, which finds the per-set FileTodoStats to fill. In-flight sending
 * and analyzing files are rebuilt as FileTodo objects from their FileProcessingStats.
 * getStopReason separately maps a runner's stop reason to a BackupStopCode.
 */
package com.renrilin.engine.v3;

import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.engine.v3.datasession.AbstractDataSession.Status;
import com.renrilin.engine.v3.datasession.FileProcessingStats;
import com.renrilin.engine.v3.datasession.RunnerResult;
import com.renrilin.engine.v3.stats.V3EngineStatsSummary.BackupSessionStatsSummary;
import com.renrilin.engine.v3.stats.V3EngineStatsSummary.DestinationStatsSummary;
import com.renrilin.engine.v3.stats.V3EngineStatsSummary.PlanStatsSummary;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalLong;

/**
 * A utility to help v3 code provide a BackupStatus object for consumers of Engine.
 */
public class V3ToV1StatsUtil {
    private static final Logger log = LoggerFactory.getLogger(V3ToV1StatsUtil.class);

    /**
     * Generate a BackupClientStats object from the v3 engine stats summaries which can be used to generate a
     * BackupStatus object.
     */
    static BackupClientStats buildV1Stats(
        long sourceGuid,
        long targetGuid,
        BackupNotReadyCode notReadyCode,
        Optional<DestinationStatsSummary> destinationStats,
        Optional<OutOfSpaceStats> outOfSpaceStats,
        List<PlanStatsSummary> planStatsList,
        List<BackupSessionStatsSummary> sessionStatsList,
        BackupManager backupManager,
        SocialNetworkModel socialNetworkModel
    ) {
        BackupClientStats stats;
        // The stopwatch of the first session in the list seeds the stats object. With no sessions,
        // the constructor without a stopwatch is used.
        if (sessionStatsList.size() > 0) {
            stats = new BackupClientStats(sourceGuid, targetGuid, sessionStatsList.stream().findFirst().get().sessionStopwatch);
        } else {
            stats = new BackupClientStats(sourceGuid, targetGuid);
        }
        stats.setBackupSystemStarted(
                backupManager.isStarted()); // this is used instead of a status for the whole backup system
        // Validating and backing up are each true when any session matches. With an empty list
        // both are false, because anyMatch on an empty stream returns false.
        stats.setValidating(isValidating(sessionStatsList));
        stats.setBackingUp(isBackingUp(sessionStatsList));
        stats.setBackupNotReadyCode(notReadyCode);
        // Remote manifest size and out-of-space data are copied only when present; otherwise the
        // stats keep what the constructor gave them.
        destinationStats.ifPresent(destinationStatsSummary -> stats.setRemoteManifestSize(destinationStatsSummary.remoteArchiveSize));
        outOfSpaceStats.ifPresent(stats::setOutOfSpace);
        // Everything below runs only when at least one session summary exists. As a result, plan
        // scanning stats are skipped too when the session list is empty, and the aggregate helpers
        // never receive an empty list.
        if (sessionStatsList.size() > 0) {
            stats.setNumFilesBackedUp(numFilesBackedUp(sessionStatsList));
            stats.setLastBackupTimestamp(lastBackupTimestamp(sessionStatsList));
            stats.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp(sessionStatsList));
            // Rates are averaged across sessions rather than summed: sessions sending at 100 and
            // 300 bytes/s report 200.
            stats.setSendRateInBytesPerSec(sendRateInBytesPerSec(sessionStatsList));
            stats.setSessionSourceBytesCompleted(sessionSourceBytesCompleted(sessionStatsList));
            stats.setSessionCompletedRateInBytesPerSec(sessionCompletedRateInBytesPerSec(sessionStatsList));
            // Bytes sent and files completed are added through increment calls, while the other
            // totals above are assigned with setters.
            stats.incrementSessionActualBytesSent(sessionActualBytesSent(sessionStatsList));
            stats.incrementSessionFilesCompleted(sessionFilesCompleted(sessionStatsList));
            for (BackupSessionStatsSummary sessionStats : sessionStatsList) {
                // A session whose PlanUid has no backup set is skipped. Sessions mapping to the
                // same backup set share one FileTodoStats, so for each field set here the later
                // session in the list wins.
                FileTodoStats fts = getFileTodoStats(sessionStats.planUid, stats, socialNetworkModel);
                if (fts == null) continue;

                fts.setSelectedForBackup(sessionStats.isActive);

                fts.setNextBackupTimestamp(sessionStats.nextBackupTimestamp);
                fts.setLastBackupTimestamp(sessionStats.lastBackupTimestamp);
                fts.setLastCompletedBackupTimestamp(sessionStats.lastCompletedBackupTimestamp);

                fts.setNumRemainingFilesToBackup(sessionStats.numRemainingFilesToBackup);
                fts.setNumRemainingSourceBytes(sessionStats.numRemainingSourceBytes);
                fts.setNumScheduledFiles(sessionStats.numScheduledFiles);
                fts.setNumScheduledBytes(sessionStats.numScheduledBytes);

                fts.setResumeTime(sessionStats.resumeTimestamp);
                fts.setNextScheduledTime(sessionStats.nextScheduledTime);

                // Records whether the in-flight file's completed bytes were already added back to
                // the remaining bytes, so a session with both a sending and an analyzing file adds
                // only once, preferring the sending file. For example, 1000 remaining bytes with
                // 200 completed on the sending file and 50 on the analyzing file gives 1200, not
                // 1250.
                boolean bytesRemainingAdjusted = false;
                FileProcessingStats analyzingFileTodoStats = sessionStats.analyzingFileTodoStats;
                FileProcessingStats sendingFileTodoStats = sessionStats.sendingFileTodoStats;

                if (sendingFileTodoStats != null) {
                    // Rebuilds the file being sent as a FileTodo, with its id, parent, type, path,
                    // length and last-modified time, so v1 stats can show the current file and its
                    // progress.
                    BackupFile sendingBackupFile = new BackupFile(sendingFileTodoStats.getFileId(),
                            sendingFileTodoStats.getParentFileId(), sendingFileTodoStats.getFileType(), sendingFileTodoStats.getSourcePath());

                    FileTodoIndex sendingIndex = FileTodoIndex.newIndex(sendingBackupFile, sendingFileTodoStats.isNewFile(),
                            sendingFileTodoStats.getSourceLength(), sendingFileTodoStats.getSourceLastMod());

                    FileTodo sendingFT = new FileTodo(sendingIndex);
                    setFileTodoStatsFromFileProcessingStats(sendingFT, sendingFileTodoStats);

                    // Explicitly increment numRemainingSourceBytes by the numSourceBytesCompleted of the sendingFT
                    fts.setNumRemainingSourceBytes(fts.getNumRemainingSourceBytes() + sendingFileTodoStats.getNumSourceBytesCompleted());
                    bytesRemainingAdjusted = true;

                    log.trace("sendingFT={}", sendingFT);
                    fts.setSendingFileTodo(sendingFT);
                } else {
                    log.trace("No sendingFileTodoStats for planUid={}", sessionStats.planUid);
                }

                // The analyzing file is rebuilt the same way and attached next to any sending
                // file. Its bytes are added to the remaining count only when no sending file was
                // present.
                if (analyzingFileTodoStats != null) {
                    BackupFile analyzingBackupFile = new BackupFile(analyzingFileTodoStats.getFileId(),
                            analyzingFileTodoStats.getParentFileId(), analyzingFileTodoStats.getFileType(), analyzingFileTodoStats.getSourcePath());

                    FileTodoIndex analyzingIndex = FileTodoIndex.newIndex(analyzingBackupFile, analyzingFileTodoStats.isNewFile(),
                            analyzingFileTodoStats.getSourceLength(), analyzingFileTodoStats.getSourceLastMod());

                    FileTodo analyzingFT = new FileTodo(analyzingIndex);
                    setFileTodoStatsFromFileProcessingStats(analyzingFT, analyzingFileTodoStats);

                    // Explicitly increment numRemainingSourceBytes by the numSourceBytesCompleted of the analyzingFT,
                    // unless it was already adjusted for the sendingFT.
                    if (!bytesRemainingAdjusted) {
                        fts.setNumRemainingSourceBytes(fts.getNumRemainingSourceBytes() + analyzingFileTodoStats.getNumSourceBytesCompleted());
                    }

                    log.trace("analyzingFT={}", analyzingFT);
                    fts.setAnalyzingFileTodo(analyzingFT);
                } else {
                    log.trace("No analyzingFileTodoStats for planUid={}", sessionStats.planUid);
                }
            }
            // Plan summaries fill only the scanning fields, which the session loop does not touch,
            // so the order of the two loops does not change the result. Plans without a backup set
            // are skipped the same way.
            for (PlanStatsSummary planStats : planStatsList) {
                FileTodoStats fts = getFileTodoStats(planStats.planUid, stats, socialNetworkModel);
                if (fts == null) continue;

                fts.setScanning(planStats.scanning);

                fts.setNumFilesScanned(planStats.numFilesScanned);
                fts.setNumBytesScanned(planStats.numBytesScanned);
            }
        }

        return stats;
    }

    /**
     * Resolves a plan to its per-backup-set FileTodoStats, keyed by the backup set's primitive id.
     * It returns null, after logging the whole backup-set-to-plan mapping, when the plan is not
     * mapped; callers skip on null.
     */
    private static FileTodoStats getFileTodoStats(PlanUid planUid, BackupClientStats stats, SocialNetworkModel socialNetworkModel) {
        Optional<BackupSetId> backupSetId = socialNetworkModel.getBackupSetIdForPlanUid(planUid);
        if (backupSetId.isEmpty()) {
            log.warn("BackupSet to PlanUid map does not have PlanUid {}. Skipping. backupSetIdToPlanUidMap={}", planUid,
                    socialNetworkModel.getBackupSetIdPlanUids());
            return null;
        }
        return stats.getFileTodoStats(backupSetId.get().asPrimitive());
    }

    /**
     * Fills a freshly built FileTodo's byte counters by incrementing them with the completed and
     * analyzed source bytes.
     */
    private static void setFileTodoStatsFromFileProcessingStats(FileTodo fileTodo, FileProcessingStats fileProcessingStats) {
        fileTodo.incrementNumSourceBytesCompleted(fileProcessingStats.getNumSourceBytesCompleted());
        fileTodo.incrementNumSourceBytesAnalyzed(fileProcessingStats.getNumSourceBytesAnalyzed());
    }

    private static boolean isValidating(List<BackupSessionStatsSummary> sessionStatsList) {
        return sessionStatsList.stream()
                .anyMatch(s -> s.status.contains(Status.IN_RECOVERY));
    }

    /**
     * Null entries in the list count as not active.
     */
    private static boolean isBackingUp(List<BackupSessionStatsSummary> sessionStatsList) {
        return sessionStatsList.stream()
                .anyMatch(s -> (s != null && s.isActive));
    }

    /**
     * Counts and byte totals are plain sums over sessions; for example, 3 and 4 files backed up
     * give 7.
     */
    private static int numFilesBackedUp(List<BackupSessionStatsSummary> sessionStatsList) {
        return sessionStatsList.stream()
                .mapToInt(s -> s.numFilesBackedUp)
                .sum();
    }

    /**
     * This helper and the next each return the largest value across sessions, which is the most
     * recent timestamp, with 0 for an empty list.
     */
    private static long lastBackupTimestamp(List<BackupSessionStatsSummary> sessionStatsList) {
        OptionalLong max = sessionStatsList.stream()
                .mapToLong(s -> s.lastBackupTimestamp).max();
        return max.orElse(0L);
    }

    /**
     * Sessions with completed backups at 1000 and 2500 report 2500.
     */
    private static long lastCompletedBackupTimestamp(List<BackupSessionStatsSummary> sessionStatsList) {
        OptionalLong min = sessionStatsList.stream()
                .mapToLong(s -> s.lastCompletedBackupTimestamp).max();
        return min.orElse(0L);
    }

    /**
     * Arithmetic mean of the session rates, or 0.0 for an empty list.
     */
    private static double sendRateInBytesPerSec(List<BackupSessionStatsSummary> sessionStatsList) {
        OptionalDouble average = sessionStatsList.stream()
                .mapToDouble(s -> s.sendRateInBytesPerSecond)
                .average();
        return average.orElse(0.0);
    }

    private static long sessionSourceBytesCompleted(List<BackupSessionStatsSummary> sessionStatsList) {
        return sessionStatsList.stream()
                .mapToLong(s -> s.sourceBytesCompleted)
                .sum();
    }

    private static double sessionCompletedRateInBytesPerSec(List<BackupSessionStatsSummary> sessionStatsList) {
        OptionalDouble average = sessionStatsList.stream()
                .mapToDouble(s -> s.completedRateInBytesPerSecond)
                .average();
        return average.orElse(0.0);
    }

    private static long sessionActualBytesSent(List<BackupSessionStatsSummary> sessionStatsList) {
        return sessionStatsList.stream()
                .mapToLong(s -> s.actualBytesSent)
                .sum();
    }

    private static int sessionFilesCompleted(List<BackupSessionStatsSummary> sessionStatsList) {
        return sessionStatsList.stream()
                .mapToInt(s -> s.filesCompleted)
                .sum();
    }

    /*
     * Converts the stop reason of a RunnerResult into the corresponding {@link BackupStopCode}.
     * Reasons without a specific mapping become {@link BackupStopCode#NORMAL}.
     */
    public static BackupStopCode getStopReason(RunnerResult backupResult) {
        switch (backupResult.getStopReason()) {
        // A run that finished and one that found nothing to do both map to NONE, so the stop code
        // alone does not tell them apart.
        case COMPLETED:
        case NO_WORK:
            return BackupStopCode.NONE;
        case FAILED:
            return BackupStopCode.DISCONNECT;
        case PAUSED:
            return BackupStopCode.PAUSED;
        case BATTERY_BLOCKED:
            return BackupStopCode.BATTERY;
        default:
            return BackupStopCode.NORMAL;
        }
    }
}
