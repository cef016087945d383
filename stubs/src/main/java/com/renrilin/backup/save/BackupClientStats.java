// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.save;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.utils.Stopwatch;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/** Backup stats of a client (source side), with one FileTodoStats per backup set. */
public class BackupClientStats extends BackupStats {

    private final Map<Long, FileTodoStats> fileTodoStats = new TreeMap<>();
    private final DeltaBlockStats sessionDeltaBlockStats = new DeltaBlockStats();
    private boolean backupSystemStarted;
    private boolean validating;
    private boolean backingUp;
    private BackupNotReadyCode backupNotReadyCode;
    private long remoteManifestSize = -1L;
    private OutOfSpaceStats outOfSpace;
    private int numFilesBackedUp;
    private long lastCompletedBackupTimestamp = -1L;
    private ArchiveMaintenanceStats archiveMaintenanceStats;
    private ArchiveMaintenanceStats cacheMaintenanceStats;

    public BackupClientStats(long sourceId, long targetId) {
        super(sourceId, targetId);
    }

    public BackupClientStats(long sourceId, long targetId, Stopwatch sessionStopwatch) {
        super(sourceId, targetId, sessionStopwatch);
    }

    /** The stats of a backup set, created on first use. */
    public synchronized FileTodoStats getFileTodoStats(long backupSetId) {
        return fileTodoStats.computeIfAbsent(backupSetId, id -> new FileTodoStats(id, getTargetId()));
    }

    public synchronized Collection<FileTodoStats> getAllFileTodoStats() {
        return fileTodoStats.values();
    }

    /** Totals over every backup set. */
    public synchronized BackupUsageStats getOverallUsageStats() {
        final BackupUsageStats usage = new BackupUsageStats(getSourceId(), getTargetId());
        usage.setLastBackupTimestamp(getLastBackupTimestamp());
        usage.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
        usage.setSessionSendRate(getSendRateInBytesPerSec());
        usage.setSessionCompletedRate(getSessionCompletedRateInBytesPerSec());
        usage.setArchiveBytes(Math.max(0L, remoteManifestSize));
        for (FileTodoStats fts : fileTodoStats.values()) {
            usage.add(fts);
        }
        return usage;
    }

    public String toProgressString(long backupSetId) {
        final FileTodoStats fts = getFileTodoStats(backupSetId);
        return "remaining=" + fts.getNumRemainingFilesToBackup() + "/" + fts.getNumRemainingSourceBytes()
                + ", completed=" + getSessionFilesCompleted() + "/" + getSessionSourceBytesCompleted()
                + ", sent=" + getSessionActualBytesSent();
    }

    public void clearResumeTimes() {
        for (FileTodoStats fts : getAllFileTodoStats()) {
            fts.setResumeTime(-1L);
        }
    }

    public DeltaBlockStats getSessionDeltaBlockStats() {
        return sessionDeltaBlockStats;
    }

    public void setBackupSystemStarted(boolean backupSystemStarted) {
        this.backupSystemStarted = backupSystemStarted;
    }

    public boolean isBackupReady() {
        return backupNotReadyCode == null;
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    public boolean isBackingUp() {
        return backingUp;
    }

    public void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
    }

    public BackupNotReadyCode getBackupNotReadyCode() {
        return backupNotReadyCode;
    }

    public void setBackupNotReadyCode(BackupNotReadyCode backupNotReadyCode) {
        this.backupNotReadyCode = backupNotReadyCode;
    }

    public long getRemoteManifestSize() {
        return remoteManifestSize;
    }

    public void setRemoteManifestSize(long remoteManifestSize) {
        this.remoteManifestSize = remoteManifestSize;
    }

    public boolean isOutOfSpace() {
        return outOfSpace != null;
    }

    public OutOfSpaceStats getOutOfSpace() {
        return outOfSpace;
    }

    public void setOutOfSpace(OutOfSpaceStats outOfSpace) {
        this.outOfSpace = outOfSpace;
    }

    public int getNumFilesBackedUp() {
        return numFilesBackedUp;
    }

    public void setNumFilesBackedUp(int numFilesBackedUp) {
        this.numFilesBackedUp = numFilesBackedUp;
    }

    public void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return archiveMaintenanceStats;
    }

    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats archiveMaintenanceStats) {
        this.archiveMaintenanceStats = archiveMaintenanceStats;
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return cacheMaintenanceStats;
    }

    public void setCacheMaintenanceStats(ArchiveMaintenanceStats cacheMaintenanceStats) {
        this.cacheMaintenanceStats = cacheMaintenanceStats;
    }
}
