package com.ixlatra.common.util;

import com.ixlatra.common.Computer;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.permission.Permissions;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.utils.Time;

import java.util.Collection;
import java.util.Optional;

public abstract class CPClientRule extends CPRule {

    /**
     * Sentinel returned by getNextBackup and getNextOverallBackup when no future backup time is
     * known; callers must compare against this value, since a real timestamp is always positive.
     */
    public static final long NEXT_BACKUP_TIME_UNKNOWN = -1;

    /**
     * Rates how long it has been since the last backup to the given destination.
     *
     * @param computer
     * @param set
     * @param ss
     * @param fts
     * @param license
     * @param warningInMinutes
     * @param severeInMinutes
     * @return SAFE, WARNING or SEVERE
     */
    public static BackupStatus getComputerBackupStatus(final Computer computer, final BackupSetConfig set, final Optional<IScanStats> ss,
            final FileTodoStats fts, final ILicense license, final int warningInMinutes, final int severeInMinutes) {
        // Absent scan stats count as not scanning.
        final boolean scanning = ss.isPresent() ? ss.get().isScanning() : false;

        final boolean complete = isBackupComplete(fts, ss, false);
        final boolean connected = computer != null && computer.isConnected();
        final boolean target = isTarget(computer, set, license);
        final boolean selectedForBackup = fts != null && fts.isSelectedForBackup();

        // With no stats the timestamp is -1, which makes minutes meaningless, but that case
        // returns SAFE through the lastBackupTime < 1 test before minutes is used.
        final long lastBackupTime = fts != null ? fts.getLastBackupTimestamp() : -1L;
        // Integer division truncates, so 119.9 minutes since the last backup counts as 119.
        final int minutes = (int) ((Time.getNowInMillis() - lastBackupTime) / 60000L);

        // Any of these means no overdue alarm: missing data, an active scan, a connected computer,
        // files still selected for backup, a destination that is not a licensed target, no
        // recorded backup, or a finished backup.
        if (computer == null || fts == null || scanning || connected || selectedForBackup || !target || lastBackupTime < 1 || complete) {
            return BackupStatus.SAFE;
        } else if (minutes < warningInMinutes) {
            return BackupStatus.SAFE;
        } else if (minutes < severeInMinutes) {
            return BackupStatus.WARNING;
        } else {
            return BackupStatus.SEVERE;
        }
    }

    public static double getBackupCompletedRatio(final Optional<IScanStats> ss, final FileTodoStats fts) {
        if (ss.isPresent() && fts != null) {
            final boolean scanning = ss.get().isScanning();
            // Both the source scan and the destination scan force 0 so the ratio never reflects
            // half-counted totals.
            if (scanning) {
                return 0.0;
            }
            final boolean scanningDestination = fts.isScanning();
            if (scanningDestination) {
                return 0.0;
            }

            if (isBackupComplete(fts, ss, false)) {
                return 1.0;
            }

            double totalSize = getBackupTotalSize(ss, scanning);
            double completedSize = getBackupCompletedSize(ss, fts);

            // Clamping the total keeps the ratio from exceeding 1 when completed size runs ahead
            // of the scanned total.
            if (totalSize < completedSize) {
                totalSize = completedSize;
            }

            // E.g. 50 completed of 200 total gives 0.25; a zero total gives 0 instead of dividing
            // by zero.
            double result = totalSize > 0.0 ? completedSize / totalSize : 0.0;
            if (result < 0.0001 && result > 0.0) { // keep a tiny nonzero ratio from showing as zero
                result = 0.0001;
            }
            return result;
        } else {
            return 0.0;
        }
    }

    /**
     * A destination is a target only when it belongs to the set, the license grants BACKUP, and,
     * for an isCpc destination, also HOSTED; any null argument gives false.
     */
    private static boolean isTarget(final Computer destination, final BackupSetConfig set, final ILicense license) {
        if ((destination == null) || (set == null) || !set.isDestination(destination.getGuid()) || (license == null)) {
            return false;
        }
        final boolean noBackup = !license.isAuthorized(Permissions.Backup.BACKUP);
        if (noBackup) {
            return false;
        }

        if (destination.isCpc()) {
            return license.isAuthorized(Permissions.Backup.HOSTED);
        }
        return true;
    }

    public static boolean isBackupComplete(final BackupClientStats stats, final Collection<Optional<IScanStats>> allScanStats,
            final boolean includeScheduled) {
        for (final Optional<IScanStats> scanStats : allScanStats) {
            final Collection<FileTodoStats> allFileTodoStats = stats.getAllFileTodoStats();
            for (final FileTodoStats ft : allFileTodoStats) {
                final boolean complete = isBackupComplete(ft, scanStats, includeScheduled);
                if (complete) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when scanning is done and no files remain to back up.
     *
     * @param fts
     * @param ss
     * @param includeScheduled
     * @return
     */
    public static boolean isBackupComplete(final FileTodoStats fts, final Optional<IScanStats> ss, final boolean includeScheduled) {
        if ((fts == null) || ss.isEmpty()) {
            return false;
        }
        final boolean scanning = ss.get().isScanning();
        if (scanning) {
            return false;
        }
        final int numFilesScanned = fts.getNumFilesScanned();
        // Zero files scanned means no scan results exist yet, so an empty selection is not
        // reported as complete.
        if (numFilesScanned == 0) {
            return false;
        }
        final boolean scanningDestination = fts.isScanning();
        if (scanningDestination) {
            return false;
        }

        int remainingFiles = fts.getNumRemainingFilesToBackup();
        // With includeScheduled, files waiting for a scheduled run also count as remaining, so
        // complete then means nothing at all is pending.
        if (includeScheduled) {
            remainingFiles += fts.getNumScheduledFiles();
        }

        final boolean backupStarted = hasBackupStarted(fts);
        return remainingFiles == 0 && backupStarted;
    }

    /**
     * Return timestamp of the earliest next backup or NEXT_BACKUP_TIME_UNKNOWN if one cannot be determined.
     *
     * @param stats
     * @param lic
     * @return
     */
    public static long getNextOverallBackup(final BackupClientStats stats, final ILicense lic) {
        // Keeps the smallest known timestamp, skipping unknowns; e.g. -1, 500, 300 gives 300, and
        // no destinations, or all unknown, gives -1.
        long next = NEXT_BACKUP_TIME_UNKNOWN;
        for (final FileTodoStats fts : stats.getAllFileTodoStats()) {
            final long tmp = getNextBackup(fts, lic);
            if (tmp == NEXT_BACKUP_TIME_UNKNOWN) {
                continue;
            }
            if (next == NEXT_BACKUP_TIME_UNKNOWN) {
                next = tmp;
                continue;
            }
            if (tmp < next) {
                next = tmp;
                continue;
            }
        }
        return next;
    }

    /**
     * Return timestamp of the next backup or NEXT_BACKUP_TIME_UNKNOWN if one cannot be determined.
     *
     * @param fts
     * @param lic
     * @return
     */
    public static long getNextBackup(final FileTodoStats fts, final ILicense lic) {
        if (fts == null || lic == null) {
            return NEXT_BACKUP_TIME_UNKNOWN;
        } else {
            final long now = Time.getNowInMillis();

            final long nextBackupTimestamp = fts.getNextBackupTimestamp();
            final int numTodos = fts.getNumRemainingFilesToBackup();
            // Pending files with a future backup time take priority over the schedule.
            if (nextBackupTimestamp > now && numTodos > 0) {
                return nextBackupTimestamp;
            }

            final long nextScheduledTime = fts.getNextScheduledTime();
            final int numScheduledTodos = fts.getNumScheduledFiles();
            if (nextScheduledTime > now && numScheduledTodos > 0) {
                // Picks the later of the two times; e.g. a past backup time of 1000 and a
                // scheduled time of 2000 gives 2000.
                return nextBackupTimestamp > nextScheduledTime ? nextBackupTimestamp : nextScheduledTime;
            }

            return NEXT_BACKUP_TIME_UNKNOWN;
        }
    }

}
