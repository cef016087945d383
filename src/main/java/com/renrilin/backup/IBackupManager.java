package com.renrilin.backup;

/** What the backup schedule drives. */
public interface IBackupManager {

    void start();

    void stop();

    void enableBackup(boolean enable, BackupNotReadyCode code);

    boolean missedScheduledDailyScan();
}
