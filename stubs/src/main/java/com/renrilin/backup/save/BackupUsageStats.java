// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.save;

import java.io.Serializable;

/** Usage totals of a source at a target, reported to the authority. */
public class BackupUsageStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceGuid;
    private final long targetGuid;
    private int numFilesScanned;
    private long numBytesScanned;
    private long archiveBytes;
    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;
    private int numScheduledFiles;
    private long numScheduledBytes;
    private double sessionSendRate;
    private double sessionCompletedRate;
    private long lastBackupTimestamp = -1L;
    private long lastCompletedBackupTimestamp = -1L;
    private long nextBackupTimestamp = -1L;
    private boolean scanning;

    public BackupUsageStats(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    void add(FileTodoStats fts) {
        numFilesScanned += fts.getNumFilesScanned();
        numBytesScanned += fts.getNumBytesScanned();
        numRemainingFilesToBackup += fts.getNumRemainingFilesToBackup();
        numRemainingSourceBytes += fts.getNumRemainingSourceBytes();
        numScheduledFiles += fts.getNumScheduledFiles();
        numScheduledBytes += fts.getNumScheduledBytes();
        scanning |= fts.isScanning();
        if (fts.getNextBackupTimestamp() > 0 && (nextBackupTimestamp <= 0 || fts.getNextBackupTimestamp() < nextBackupTimestamp)) {
            nextBackupTimestamp = fts.getNextBackupTimestamp();
        }
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public long getArchiveBytes() {
        return archiveBytes;
    }

    void setArchiveBytes(long archiveBytes) {
        this.archiveBytes = archiveBytes;
    }

    public int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    public long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    public int getNumScheduledFiles() {
        return numScheduledFiles;
    }

    public long getNumScheduledBytes() {
        return numScheduledBytes;
    }

    public double getSessionSendRate() {
        return sessionSendRate;
    }

    void setSessionSendRate(double sessionSendRate) {
        this.sessionSendRate = sessionSendRate;
    }

    public double getSessionCompletedRate() {
        return sessionCompletedRate;
    }

    void setSessionCompletedRate(double sessionCompletedRate) {
        this.sessionCompletedRate = sessionCompletedRate;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public long getLastCompletedBackupTimestamp() {
        return lastCompletedBackupTimestamp;
    }

    void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    public long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public boolean isScanning() {
        return scanning;
    }
}
