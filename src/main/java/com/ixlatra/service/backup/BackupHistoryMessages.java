/*
 * Turns backup, restore, scan, path-selection, corruption, space, readiness, archive-maintenance
 * and data-key events into localized history log entries. Each event method builds message
 * arguments and passes a key to HistoryLogger: set and computer names, plural file counts, byte
 * sizes, bit rates and elapsed times. Backup and restore messages about an IBackupClient are also
 * copied to the per-target BackupFilesLogger or RestoreFilesLogger. Most entity events first call
 * shouldIgnore, which drops events where the entity is an IBackupServer that is this computer.
 * Names come through the BackupController given to the constructor, and fall back to numeric ids
 * when no name is found.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SoftDeleteCode;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.engine.v3.BackupClientV3;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.keys.BackupSetId;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BackupHistoryMessages {
    /**
     * Key prefix built from the class's simple name, so the suffix "scanStarted" becomes the key
     * "BackupHistoryMessages.scanStarted"; some keys below, such as "completed", "rate" and
     * "direction.to", are passed without it.
     */
    private static final String NAME = BackupHistoryMessages.class.getSimpleName() + ".";

    /**
     * Supplies the backup-set config, the app's computer lookup and the per-set file retry delay
     * used below.
     */
    private final BackupController bc;

    public BackupHistoryMessages(BackupController bc) {
        this.bc = bc;
    }

    void scanStarted(Long backupSetId) {
        String backupSetName = getBackupSetName(backupSetId);
        HistoryLogger.info(NAME + "scanStarted", backupSetName);
    }

    /**
     * Only the completed branch reads stats; a stopped scan logs just the set name.
     */
    void scanStopped(Long backupSetId, boolean completed, final IScanStats stats) {
        String backupSetName = getBackupSetName(backupSetId);

        if (completed) {
            String duration = CPText.getElapsedTimeString(stats.getScanDurationInMs());
            String files = HistoryLogger.getPluralString("file", stats.getTotalFiles());
            String bytes = Formatter.getSizeString(stats.getTotalSize(), com.renrilin.io.Byte.Type.Decimal, true);

            HistoryLogger.info(NAME + "scanStopped.complete", backupSetName, duration, files, bytes);
        } else {
            HistoryLogger.info(NAME + "scanStopped.stopped", backupSetName);
        }
    }

    /**
     * Formats the message once, copies it to the per-target files log only when the flag is set
     * and the entity is an IBackupClient, then hands the formatted text to HistoryLogger with a
     * leading "!", the same form updateBackupPaths uses for raw lines. The text is returned so
     * backupStopped can reuse it.
     */
    private String logBackupInfo(final IBackupEntity backupEntity, final String name, final boolean includeBackupFilesLogger, final Object... params) {
        String msg = HistoryLogger.getString(name, params);

        if (includeBackupFilesLogger && backupEntity instanceof IBackupClient) {
            BackupFilesLogger.info(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.info("!" + msg);

        return msg;
    }

    /**
     * Same pattern as logBackupInfo but at warning level, with no flag, so every client warning
     * also reaches the files log.
     */
    private void logBackupWarning(final IBackupEntity backupEntity, final String name, final Object... params) {
        String msg = HistoryLogger.getString(name, params);

        if (backupEntity instanceof IBackupClient) {
            BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.warning("!" + msg);
    }

    /**
     * Restore counterpart of logBackupInfo, writing client copies to RestoreFilesLogger instead.
     */
    private void logRestoreInfo(final IBackupEntity backupEntity, final String name, final Object... params) {
        String msg = HistoryLogger.getString(name, params);

        if (backupEntity instanceof IBackupClient) {
            RestoreFilesLogger.info(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.info("!" + msg);
    }

    /**
     * Warning-level restore message, mirrored to RestoreFilesLogger for clients.
     */
    private void logRestoreWarning(final IBackupEntity backupEntity, final String name, final Object... params) {
        String msg = HistoryLogger.getString(name, params);

        if (backupEntity instanceof IBackupClient) {
            RestoreFilesLogger.warning(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.warning("!" + msg);
    }

    /**
     * True only when both conditions hold; a client on this computer, or a server on another
     * computer, is still logged.
     */
    private static boolean shouldIgnore(final IBackupEntity backupEntity) {
        boolean ignore = (backupEntity instanceof IBackupServer && backupEntity.isThisComputer());
        return ignore;
    }

    // Backup

    void backupRequested(final IBackupClient target, final Long backupSetId) {
        if (shouldIgnore(target)) {
            return;
        }
        String backupSetName = getBackupSetName(backupSetId);
        String computerName = getComputerName(target);
        logBackupInfo(target, NAME + "backupRequested", true, backupSetName, computerName);
    }

    /**
     * Clients get a template naming the backup set; other entities get a direction word ("to" or
     * "from") instead.
     */
    void backupStarted(final IBackupEntity backupEntity, final int numFilesTodo, final long numBytesTodo, final Long backupSetId) {
        if (shouldIgnore(backupEntity)) {
            return;
        }
        String computerName = getComputerName(backupEntity);
        String files = HistoryLogger.getPluralString("file", numFilesTodo);
        String numBytes = Formatter.getSizeString(numBytesTodo, com.renrilin.io.Byte.Type.Decimal, true);

        if (backupEntity.isBackupClient()) {
            String backupSetName = getBackupSetName(backupSetId);
            logBackupInfo(backupEntity, NAME + "backupStarted.client", true, backupSetName, computerName, files, numBytes);
        } else {
            String direction = direction(backupEntity, true, false);
            logBackupInfo(backupEntity, NAME + "backupStarted", true, direction, computerName, files, numBytes);
        }
    }

    // With retries

    void backupStopped(final IBackupEntity backupEntity, final Long backupSetId, final boolean completed, final BackupStopCode stopReasonCode, final Collection<File> retries) {
        // Delegates with zero failed files, so this overload never logs the retry summary or the
        // retried file names.
        backupStopped(backupEntity, backupSetId, completed, stopReasonCode, retries, 0);
    }

    void backupStopped(final IBackupEntity backupEntity, final Long backupSetId, final boolean completed, final BackupStopCode stopReasonCode, Collection<File> retries,
            final long numFailedFiles) {
        if (shouldIgnore(backupEntity)) {
            return;
        }
        boolean client = backupEntity.isBackupClient();
        BackupStats stats;
        // BackupClientV3 keeps stats per backup set, looked up by the set id; other entities
        // expose a single stats object.
        if (backupEntity instanceof BackupClientV3) {
            stats = ((BackupClientV3) backupEntity).getStats(BackupSetId.of(backupSetId));
        } else {
            stats = backupEntity.getStats();
        }
        int numCompleted = stats.getSessionFilesCompleted();
        String computer = getComputerName(backupEntity);

        // A null retry collection is replaced by an empty list so the emptiness check and loop
        // below need no null handling.
        if (retries == null) {
            retries = new ArrayList<File>(0);
        }

        // Nothing to back up
        if (completed && numCompleted == 0 && retries.isEmpty() && numFailedFiles == 0) {
            if (client) {
                String backupSetName = getBackupSetName(backupSetId);
                logBackupInfo(backupEntity, NAME + "backupStopped.client.empty", true, backupSetName, computer);
            } else {
                logBackupInfo(backupEntity, NAME + "backupStopped.empty", true, direction(backupEntity, true, false), computer);
            }
        } else { // log all the info
            // Selects the template suffix: "backupStopped.target" when this side is the client,
            // "backupStopped.source" otherwise.
            String key = client ? "target" : "source";
            String result = HistoryLogger.getString(NAME + ((completed) ? "completed" : "stopped"));
            String duration = Time.getLoggingElapsedTimeMachineReadable(stats.getSessionStopwatch().getElapsed());
            String files = HistoryLogger.getPluralString("file", numCompleted);
            String bytesCompleted = Formatter.getSizeString(stats.getSessionSourceBytesCompleted(), com.renrilin.io.Byte.Type.Decimal, true);
            String actualBytes = Formatter.getSizeString(stats.getSessionActualBytesSent(), com.renrilin.io.Byte.Type.Decimal, true);
            // The encryption note is added only for client runs whose backup-set config has
            // encryption enabled; otherwise an empty string fills that slot.
            String encrypted = client && bc.getConfig().backupSets.get(backupSetId).encryptionEnabled.getValue() ? HistoryLogger.getString(NAME + "encrypted") : "";
            String rate = "";
            String speedBoost = "";
            double actualRate = 0.0;
            double completedRate = 0.0;
            // A client reports its send rate and its completed rate, and any other entity its
            // receive rate. completedRate stays 0.0 in the non-client case, so no speed boost is
            // ever shown there.
            if (client) {
                actualRate = stats.getSendRateInBytesPerSec();
                completedRate = stats.getSessionCompletedRateInBytesPerSec();
            } else {
                actualRate = stats.getReceiveRateInBytesPerSec();
            }
            if (actualRate > 0) {
                rate = HistoryLogger.getString("rate", Formatter.getFileSizeStringAsBits((long) actualRate));
            }
            // The boost appears only when the completed rate beats the actual rate. For example,
            // sending 1,000,000 B/s while completing 5,000,000 B/s shows the 5,000,000 figure,
            // while equal rates show none. Both are formatted as bit rates after truncation to
            // long.
            if (completedRate > 0 && completedRate > actualRate) {
                speedBoost = HistoryLogger.getString("speedBoost", Formatter.getFileSizeStringAsBits((long) completedRate));
            }
            String backupSetName = (client) ? getBackupSetName(backupSetId) : "";

            // The files-log copy is turned off here because the lines below write the summary
            // themselves, with delta-block stats appended, so it is not written twice.
            String summary = logBackupInfo(backupEntity, NAME + "backupStopped." + key, false, result, computer, duration, files, bytesCompleted, actualBytes, rate, speedBoost, encrypted,
                    backupSetName);

            // For a client whose stats are not BackupClientStats, the summary goes only to the
            // history log.
            if (client && stats instanceof BackupClientStats) {
                BackupClientStats bcs = (BackupClientStats) stats;
                DeltaBlockStats deltaStats = bcs.getSessionDeltaBlockStats();
                BackupFilesLogger.info(backupEntity.getTargetId(), summary + (deltaStats != null ? " " + deltaStats.toOutputString() : ""));
            }
        }

        // A stop reason is logged only for runs that did not complete and carry a code other than
        // NONE.
        if (!completed && stopReasonCode != BackupStopCode.NONE) {
            logBackupInfo(backupEntity, NAME + "backupStopped.reason", true, getStopMessage(stopReasonCode));
        }

        // The summary needs a client and a positive failed count. Retried file names then go one
        // per line, as warnings, only to the files log; retries passed with a zero failed count
        // are not listed.
        if (backupEntity instanceof IBackupClient && numFailedFiles > 0) {
            String retryDelay = CPText.getElapsedTimeString(bc.getFileRetryDelay(backupSetId));
            String files = HistoryLogger.getPluralString("file", numFailedFiles);

            logBackupInfo(backupEntity, NAME + "backupStopped.retry.summary", true, files, retryDelay);

            if (!retries.isEmpty()) {
                for (File file : retries) {
                    String msg = HistoryLogger.getString(NAME + "backupStopped.retry.file", file);
                    BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
                }
            }
        }
    }

    /**
     * Looks up the key "BackupStopCode.<code>" and falls back to the enum's own text when the
     * lookup yields no value.
     */
    private String getStopMessage(final BackupStopCode stopReasonCode) {
        String value = HistoryLogger.getString(BackupStopCode.class.getSimpleName() + "." + stopReasonCode.toString());
        if (!LangUtils.hasValue(value)) {
            value = stopReasonCode.toString();
        }
        return value;
    }

    // Restore

    void restoreStarted(final IBackupEntity backupEntity, final RestoreJob job) {
        if (shouldIgnore(backupEntity)) {
            return;
        }
        // A local restore uses the "for" direction and also logs its destination, like a client
        // restore.
        boolean localRestore = job.isLocalRestore();
        int numFiles = job.getNumFilesToRestore();
        long numBytes = job.getNumBytesToRestore();
        String files = HistoryLogger.getPluralString("file", numFiles);
        String bytes = Formatter.getSizeString(numBytes, com.renrilin.io.Byte.Type.Decimal, true);
        String direction = direction(backupEntity, false, localRestore);
        String name = getComputerName(backupEntity);

        logRestoreInfo(backupEntity, NAME + "restoreStarted", direction, name, files, bytes);

        if (backupEntity instanceof IBackupClient || localRestore) {
            // An empty restore path means files go back to their original location, so that
            // localized text fills the destination slot instead.
            if (LangUtils.hasValue(job.getRestorePath())) {
                logRestoreInfo(backupEntity, NAME + "restoreDestination", job.getRestorePath());
            } else {
                String value = HistoryLogger.getString(NAME + "restoreDestination.originalLocation");
                logRestoreInfo(backupEntity, NAME + "restoreDestination", value);
            }
        }
    }

    /**
     * Client and local-restore stops go through logRestoreInfo and may add a retry line and
     * per-file problem warnings. Any other entity gets a single history line.
     */
    void restoreStopped(final IBackupEntity backupEntity, final RestoreStats stats, final RestoreJob job, final long resumeTime) {
        if (shouldIgnore(backupEntity)) {
            return;
        }
        boolean localRestore = job.isLocalRestore();
        boolean completed = job.isCompleted();
        int numCompleted = stats.getNumFilesRestored();
        String result = (completed) ? HistoryLogger.getString("completed") : HistoryLogger.getString("stopped");
        String files = HistoryLogger.getPluralString("file", numCompleted);
        // During restore the client receives and the other side sends, so each side reports the
        // rate in its own direction. The value is truncated to long before formatting.
        double rate = (backupEntity instanceof IBackupClient) ? stats.getReceiveRateInBytesPerSec() : stats.getSendRateInBytesPerSec();
        String rateString = Formatter.getFileSizeStringAsBits((long) rate);
        String computer = getComputerName(backupEntity);
        if ((backupEntity instanceof IBackupClient) || localRestore) {
            // A local restore uses the "for" wording; a client restore uses the "target" template.
            String txtKey = (localRestore) ? "restoreStopped.for" : "restoreStopped.target";
            logRestoreInfo(backupEntity, NAME + txtKey, result, computer, files, rateString);
            // A retry time is shown only for an unfinished restore whose resume time is positive,
            // not Long.MAX_VALUE, and still in the future. For example, a resume time 90,000 ms
            // ahead yields an elapsed-time string for 90,000 ms, while a past time logs nothing.
            if (!completed && resumeTime > 0 && resumeTime != Long.MAX_VALUE) {
                long diff = resumeTime - System.currentTimeMillis();
                if (diff > 0) {
                    String restoreRetryDuration = CPText.getElapsedTimeString(diff);
                    HistoryLogger.info(NAME + "restoreStopped.retry", restoreRetryDuration);
                }
            }
        } else {
            // This line bypasses logRestoreInfo, so the source side writes nothing to
            // RestoreFilesLogger.
            HistoryLogger.info(NAME + "restoreStopped.source", result, computer, files, rateString);
        }

        if ((backupEntity instanceof IBackupClient) || localRestore) {
            Collection<RestoreResult> problems = stats.getProblemResults();
            int problemCount = stats.getProblemCount();
            // One count warning comes first, then one warning per result. The first matching check
            // in the chain decides the template, and a result matching none of them gets no line
            // of its own.
            if (problems != null && problemCount > 0) {
                logRestoreWarning(backupEntity, NAME + "restoreStopped.failed", HistoryLogger.getPluralString("file", problemCount));
                Iterator<RestoreResult> iter = problems.iterator();
                while (iter.hasNext()) {
                    RestoreResult restoreResult = iter.next();
                    if (restoreResult.isProblemChecksumFailed()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.checksum", restoreResult.getOutputPath());
                    } else if (restoreResult.isProblemUnableToReplaceOriginal()) {
                        // A file that could not replace the original logs two lines: the intended
                        // output path, then the path actually written.
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace", restoreResult.getOutputPath());
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace.to", restoreResult.getActualOutputPath());
                    } else if (restoreResult.isProblemUnknown()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.unknown", restoreResult.getOutputPath());
                    } else if (restoreResult.isSkippingUnsupportedFile()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.skippingUnsupported", restoreResult.getOutputPath());
                    } else if (restoreResult.isProblemRestoreToolFailed()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.restoreToolFailed", restoreResult.getOutputPath());
                    } else if (restoreResult.isProblemRestoreToolTimedOut()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.restoreToolTimedOut", restoreResult.getOutputPath());
                    } else if (restoreResult.isRestoreFailed()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.restore", restoreResult.getOutputPath(), restoreResult.getErrorMessage());
                    }
                }
            }
        }
    }

    // Other

    void updateBackupPaths(final BackupSetConfig set) {
        PathSet backupPaths = set.backupPaths.pathSet.getValue();
        String backupSetName = getBackupSetName(set.getId());

        List<String> addList = new ArrayList<String>();
        List<String> removeList = new ArrayList<String>();

        for (Path path : backupPaths.getAllPaths()) {
            if (path.isSelected()) {
                addList.add(path.getSafePath());
                continue;
            }
            removeList.add(path.getSafePath());
        }
        if (!addList.isEmpty()) {

            HistoryLogger.info(NAME + "updateBackupPaths", backupSetName);
            for (String filename : addList) {
                HistoryLogger.info("! + " + filename);
            }
            if (!removeList.isEmpty()) {
                HistoryLogger.info(NAME + "updateBackupPaths.exclude");
                for (String filename : removeList) {
                    HistoryLogger.info("! - " + filename);
                }
            }
        } else {
            HistoryLogger.warning(NAME + "updateBackupPaths.none");
        }
    }

    /**
     * Counts are passed as plain decimal strings. Only the client-side template gets the detection
     * time, formatted as a long date.
     */
    void corruptionDetected(final IBackupEntity backupEntity, final long timestamp, final int numFilesRemoved, final long numBadBlocks) {
        if (shouldIgnore(backupEntity)) {
            return;
        }

        String computerName = getComputerName(backupEntity);
        String timeString = CPFormatter.getLongDateString(timestamp);
        String numFilesString = String.valueOf(numFilesRemoved);
        String numBadBlocksString = String.valueOf(numBadBlocks);

        if (backupEntity instanceof IBackupClient) {
            // The String arrays are passed as the Object varargs array, so each element becomes a
            // separate template argument.
            Object[] args = new String[] { computerName, numFilesString, numBadBlocksString, timeString };
            HistoryLogger.warning(NAME + "corruptionDetected.target", args);
        } else {
            Object[] args = new String[] { computerName, numFilesString, numBadBlocksString };
            HistoryLogger.warning(NAME + "corruptionDetected.source", args);
        }
    }

    /**
     * Falls back to the remote id as a decimal string when the app knows no such computer or its
     * name is null.
     */
    private String getComputerName(final IBackupEntity backupEntity) {
        long uid = backupEntity.getRemoteId();
        Computer computer = bc.getApp().getComputer(uid);

        return (computer != null && computer.getName() != null) ? computer.getName() : "" + backupEntity.getRemoteId();
    }

    /**
     * Falls back to the set id's string form when the set is not configured or its name has no
     * value.
     */
    private String getBackupSetName(final Long setId) {
        BackupSetConfig set = bc.getConfig().backupSets.get(setId);
        return (set != null && LangUtils.hasValue(set.name.getValue())) ? set.name.getValue() : "" + setId;
    }

    /**
     * A local restore always reads "for". Otherwise a client backup reads "to" and a client
     * restore "from", and a non-client entity gets the reverse.
     */
    private String direction(final IBackupEntity backupEntity, final boolean backup, final boolean localRestore) {
        if (localRestore) {
            String forString = HistoryLogger.getString("direction.for");
            return forString;
        }

        String to = HistoryLogger.getString("direction.to");
        String from = HistoryLogger.getString("direction.from");

        return (backupEntity instanceof IBackupClient) ? ((backup) ? to : from) : ((backup) ? from : to);

    }

    /**
     * The reason text is derived from the stats by OutOfSpaceReason. The template depends only on
     * whether the entity is a client.
     */
    void outOfSpace(final IBackupEntity entity, final OutOfSpaceStats oos) {
        if (shouldIgnore(entity)) {
            return;
        }
        String computer = getComputerName(entity);
        String reasonText = OutOfSpaceReason.getReasonText(oos);
        if (entity instanceof IBackupClient) {
            HistoryLogger.warning(NAME + "outOfSpace.target", computer, reasonText);
        } else {
            HistoryLogger.warning(NAME + "outOfSpace.source", computer, reasonText);
        }

    }

    /**
     * The reason is built by getNotReadyMessage with no extra arguments, so the app name is its
     * only template argument.
     */
    void backupNotReady(final IBackupEntity entity, final BackupNotReadyCode code) {
        if (shouldIgnore(entity)) {
            return;
        }
        String computerName = getComputerName(entity);
        String reason = getNotReadyMessage(code);
        if (entity instanceof IBackupClient) {
            HistoryLogger.info(NAME + "notReady.target", computerName, reason);
        } else {
            HistoryLogger.info(NAME + "notReady.source", computerName, reason);
        }
    }

    /**
     * The app name always goes first, followed by any extra objects in order. If the
     * "BackupNotReadyCode.<code>" key yields no value, the enum's text is used.
     */
    private String getNotReadyMessage(final BackupNotReadyCode code, final Object... objects) {
        String name = BackupNotReadyCode.class.getSimpleName() + "." + code.toString();
        String appName = CPText.getAppName();
        List<Object> objectList = new ArrayList<Object>();
        objectList.add(appName);
        for (Object o : objects) {
            objectList.add(o);
        }
        String value = HistoryLogger.getString(name, objectList.toArray());
        if (!LangUtils.hasValue(value)) {
            value = code.toString();
        }
        return value;
    }

    /**
     * Nothing is logged unless stats exist, carry a reduce state and report that state as changed,
     * so repeated progress calls do not repeat messages.
     */
    void maintainArchive(final IBackupEntity entity, final ArchiveMaintenanceStats stats) {
        if (shouldIgnore(entity)) {
            return;
        }

        if (stats != null && stats.getReduceState() != null && stats.isReduceStateChanged()) {
            BackupArchiveProperties.ReduceState reduceState = stats.getReduceState();

            // A start is logged only for a non-client entity, when running at the prune-files
            // step. A finish is logged for any entity once reduction completed and the state is
            // back to OFF.
            if (stats.isRunning() && reduceState == BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES) {
                if (!(entity instanceof IBackupClient)) {
                    String name = getComputerName(entity);
                    HistoryLogger.info(NAME + "maintenanceStarted", name);
                }
            } else if (!stats.isRunning() && stats.isReductionCompleted() && reduceState == BackupArchiveProperties.ReduceState.OFF) {
                String name = getComputerName(entity);
                HistoryLogger.info(NAME + "maintenanceCompleted", name);
            }
        }
    }

    /**
     * Only a key mismatch is logged. Unlike most events here, this one does not call shouldIgnore.
     */
    void dataKeyChanged(final IBackupEntity entity, final boolean match, final String manifestPath) {
        if (!match) {
            String computerName = getComputerName(entity);
            HistoryLogger.info(NAME + "dataKeyChanged", computerName, manifestPath);
        }
    }

    void dataKeyChecksumFailed(final IBackupEntity entity, final String manifestPath) {
        String computerName = getComputerName(entity);
        // The logged path is the manifest path with "." and SoftDeleteCode.OLDKEY appended. This
        // method also skips shouldIgnore.
        String renamePath = manifestPath + "." + SoftDeleteCode.OLDKEY;
        HistoryLogger.warning(NAME + "dataKeyChecksumFailed", computerName, renamePath);
    }
}
