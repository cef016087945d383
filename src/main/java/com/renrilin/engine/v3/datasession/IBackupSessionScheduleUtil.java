package com.renrilin.engine.v3.datasession;

/**
 * The two getNextAvailableTimestamp overloads differ only in whether a desired timestamp is
 * supplied.
 */
public interface IBackupSessionScheduleUtil {

    /**
     * Get the next scheduled backup timestamp
     */
    long getNextScheduledTimestamp(BackupSession backupSession, BackupSessionControllerService backupSessionControllerService);

    /**
     * Get the next runnable backup timestamp, based on the given timestamp.
     */
    long getNextAvailableTimestamp(BackupSession backupSession, Long desired);

    /**
     * Get the next runnable backup timestamp.
     */
    long getNextAvailableTimestamp(BackupSession backupSession);
}
