// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.save;

import java.io.Serializable;

/** To-do figures of one backup set at one target. */
public class FileTodoStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long backupSetId;
    private final long targetGuid;
    private boolean selectedForBackup;
    private boolean scanning;
    private int numFilesScanned;
    private long numBytesScanned;
    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;
    private int numScheduledFiles;
    private long numScheduledBytes;
    private long nextBackupTimestamp = -1L;
    private long lastBackupTimestamp = -1L;
    private long lastCompletedBackupTimestamp = -1L;
    private long resumeTime = -1L;
    private long nextScheduledTime = -1L;
    private FileTodo sendingFileTodo;
    private FileTodo analyzingFileTodo;

    public FileTodoStats(long backupSetId, long targetGuid) {
        this.backupSetId = backupSetId;
        this.targetGuid = targetGuid;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public boolean isPaused() {
        return getRemainingResumeInMillis() > 0;
    }

    public long getRemainingResumeInMillis() {
        return resumeTime > 0 ? Math.max(0L, resumeTime - System.currentTimeMillis()) : 0L;
    }

    /** The remaining bytes, less what the file being sent has already completed. */
    public long getNumRemainingSourceBytesAdjustedWithTodo() {
        final long done = sendingFileTodo != null ? sendingFileTodo.getNumSourceBytesCompleted() : 0L;
        return Math.max(0L, numRemainingSourceBytes - done);
    }

    /**
     * Seconds left at {@code bytesPerSec} for the remaining bytes (and the scheduled ones when asked),
     * -1 when there is no rate to go by.
     */
    public long getEstimatedTimeRemaining(boolean includeScheduled, double bytesPerSec) {
        if (bytesPerSec <= 0) {
            return -1L;
        }
        final long bytes = getNumRemainingSourceBytesAdjustedWithTodo() + (includeScheduled ? numScheduledBytes : 0L);
        return (long) Math.ceil(bytes / bytesPerSec);
    }

    public boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    public void setSelectedForBackup(boolean selectedForBackup) {
        this.selectedForBackup = selectedForBackup;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public void setNumFilesScanned(int numFilesScanned) {
        this.numFilesScanned = numFilesScanned;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public void setNumBytesScanned(long numBytesScanned) {
        this.numBytesScanned = numBytesScanned;
    }

    public int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    public void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
    }

    public long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    public void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
    }

    public int getNumScheduledFiles() {
        return numScheduledFiles;
    }

    public void setNumScheduledFiles(int numScheduledFiles) {
        this.numScheduledFiles = numScheduledFiles;
    }

    public long getNumScheduledBytes() {
        return numScheduledBytes;
    }

    public void setNumScheduledBytes(long numScheduledBytes) {
        this.numScheduledBytes = numScheduledBytes;
    }

    public long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public long getLastCompletedBackupTimestamp() {
        return lastCompletedBackupTimestamp;
    }

    public void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public long getNextScheduledTime() {
        return nextScheduledTime;
    }

    public void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    public FileTodo getSendingFileTodo() {
        return sendingFileTodo;
    }

    public void setSendingFileTodo(FileTodo sendingFileTodo) {
        this.sendingFileTodo = sendingFileTodo;
    }

    public FileTodo getAnalyzingFileTodo() {
        return analyzingFileTodo;
    }

    public void setAnalyzingFileTodo(FileTodo analyzingFileTodo) {
        this.analyzingFileTodo = analyzingFileTodo;
    }

    @Override
    public String toString() {
        return "FileTodoStats[backupSetId=" + backupSetId + ", targetGuid=" + targetGuid + ", remaining="
                + numRemainingFilesToBackup + "/" + numRemainingSourceBytes + ", scheduled=" + numScheduledFiles + "/"
                + numScheduledBytes + ", scanning=" + scanning + "]";
    }
}
