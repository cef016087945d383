package com.ixlatra.common.util;

import com.ixlatra.common.IComputer;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.text.ParseException;
import java.util.Optional;

/**
 * Rules shared by the service and its UI about backup state: status, sizes, remaining files and
 * the backup schedule.
 */
public abstract class CPRule {

    private static final Logger log = LoggerFactory.getLogger(CPRule.class);

    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /**
     * How long it has been since the last backup, rated. The UI receives the ordinal.
     */
    public enum BackupStatus {
        SAFE, WARNING, SEVERE
    }

    /**
     * True when the remote end runs a version this one cannot talk to.
     */
    public static boolean isErrorDisconnectCode(IComputer.DisconnectedCode code) {
        return code == IComputer.DisconnectedCode.NEW_VERSION || code == IComputer.DisconnectedCode.OLD_VERSION;
    }

    public static int getRemainingFilesToBackup(Optional<IScanStats> ss, FileTodoStats fts, boolean includeScheduled) {
        if (fts == null) {
            return 0;
        }
        return fts.getNumRemainingFilesToBackup() + (includeScheduled ? fts.getNumScheduledFiles() : 0);
    }

    protected static boolean hasBackupStarted(FileTodoStats fts) {
        return fts.getLastBackupTimestamp() > 0;
    }

    /**
     * The bytes selected for backup; 0 while scanning, when the total is not known yet.
     */
    protected static double getBackupTotalSize(Optional<IScanStats> ss, boolean scanning) {
        return !scanning && ss.isPresent() ? ss.get().getTotalSize() : 0.0;
    }

    protected static double getBackupCompletedSize(Optional<IScanStats> ss, FileTodoStats fts) {
        if (ss.isEmpty()) {
            return 0.0;
        }
        return Math.max(0.0, ss.get().getTotalSize() - fts.getNumRemainingSourceBytes());
    }

    /**
     * Whether a daily (or rarer) scan at scanTime ("HH:mm") falls inside the backup window. More
     * frequent scans, an always-run window or a missing value always fit.
     */
    public static boolean isScanTimeWithinBackupSchedule(RunWindow window, Long scanInterval, String scanTime) {
        if (window == null || window.isAlwaysRun() || scanTime == null || (scanInterval != null && scanInterval < ONE_DAY)) {
            return true;
        }
        try {
            final String[] parts = scanTime.trim().split(":");
            final int time = (Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0)) * 60000;
            final int start = window.getStartTimeOfDayInMillis();
            final int end = window.getEndTimeOfDayInMillis();
            return start < end ? (time >= start && time < end) : (time >= start || time < end);
        } catch (ParseException | RuntimeException e) {
            log.warn("Unable to check scan time {} against the backup window {}", scanTime, window, e);
            return false;
        }
    }
}
