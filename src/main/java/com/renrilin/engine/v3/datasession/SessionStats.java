package com.renrilin.engine.v3.datasession;

import com.renrilin.backup.util.BackupUsageStatValidator;
import com.renrilin.engine.v3.V3PushEngine;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.ThrottledLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * All mutable fields are guarded by this instance's monitor. backupSessionId is final and never
 * null.
 */
public class SessionStats {

    private static final Logger log = LoggerFactory.getLogger(SessionStats.class);
    /**
     * Every invalid-stat message passes the same key, "INVALID_STAT", to this throttled logger.
     */
    private static final ThrottledLogger<String> throttledLog = new ThrottledLogger<>(log, V3PushEngine.Config.V3_STAT_THROTTLE.getMillis());

    // The value of a timestamp stat that has not been set
    public static final long UNSET_TIME = -1L;

    private final BackupSessionId backupSessionId;

    // Activity and timestamps
    private boolean active;
    /**
     * Timestamps hold UNSET_TIME (-1) until set.
     */
    private long lastBackupTimestamp = UNSET_TIME;
    private long lastCompletedBackupTimestamp = UNSET_TIME;
    private long nextBackupTimestamp = UNSET_TIME;
    private long resumeTimestamp = UNSET_TIME;

    // Scheduled stats
    private int numScheduledFiles;
    /**
     * Counts start at 0 and active starts false.
     */
    private long numScheduledBytes;

    // Remaining stats
    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;

    @VisibleForTesting
    public SessionStats(BackupSessionId backupSessionId) {
        this.backupSessionId = Preconditions.checkNotNull(backupSessionId);
    }

    /** Create a copy of the input stats */
    public SessionStats(SessionStats other) {
        // Locking the source makes the copy a single consistent snapshot. The getters' own
        // synchronized calls re-enter this same lock.
        synchronized (other) {
            this.backupSessionId = Objects.requireNonNull(other.getBackupSessionId());
            this.active = other.isActive();
            this.lastBackupTimestamp = other.getLastBackupTimestamp();
            this.lastCompletedBackupTimestamp = other.getLastCompletedBackupTimestamp();
            this.nextBackupTimestamp = other.getNextBackupTimestamp();
            this.numRemainingFilesToBackup = other.getNumRemainingFilesToBackup();
            this.numRemainingSourceBytes = other.getNumRemainingSourceBytes();
            this.numScheduledBytes = other.getNumScheduledBytes();
            this.numScheduledFiles = other.getNumScheduledFiles();
            this.resumeTimestamp = other.getResumeTimestamp();
        }
    }

    public BackupSessionId getBackupSessionId() {
        return backupSessionId;
    }

    /**
     * Whether the session is currently actively backing up.
     */
    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setIsActive(boolean isActive) {
        this.active = isActive;
    }

    /**
     * The last timestamp that we pushed a backup. Does not reflect whether the job was successful or not.
     */
    public synchronized long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    /**
     * Timestamp setters are not validated, so any value, including UNSET_TIME, is accepted.
     */
    public synchronized void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    /**
     * The last timestamp that the user successfully completed a backup.
     */
    public synchronized long getLastCompletedBackupTimestamp() {
        return lastCompletedBackupTimestamp;
    }

    public synchronized void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    /**
     * The next time we would like to run a backup on this DataSession.
     */
    public synchronized long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    /**
     * Sets the next time we would like to run a backup.
     */
    public synchronized void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
    }

    /**
     * The timestamp up to which the current backup has completed.
     */
    public synchronized long getResumeTimestamp() {
        return resumeTimestamp;
    }

    /**
     * Sets the timestamp up to which the current backup has completed.
     */
    public synchronized void setResumeTimestamp(long resumeTimestamp) {
        this.resumeTimestamp = resumeTimestamp;
    }

    /**
     * The number of files scheduled as part of the current backup.
     */
    public synchronized int getNumScheduledFiles() {
        return numScheduledFiles;
    }

    /**
     * Sets the number of files that are currently scheduled
     */
    public synchronized void setNumScheduledFiles(int numScheduledFiles) {
        // An invalid value is dropped. The field keeps its previous value, nothing is thrown, and
        // only a throttled log line records it.
        if (!BackupUsageStatValidator.isValidNumFiles(numScheduledFiles)) {
            throttledLog.info("INVALID_STAT", "Invalid stat:: numScheduledFiles {}", numScheduledFiles);
            return;
        }
        this.numScheduledFiles = numScheduledFiles;
    }

    public synchronized void adjustNumScheduledFiles(int adjustment) {
        // Validates the resulting total, not the adjustment. For example, 5 with an adjustment of
        // -7 checks -2; if that is rejected, the field stays 5. The sum uses int arithmetic, so it
        // can wrap before the check.
        if (!BackupUsageStatValidator.isValidNumFiles(numScheduledFiles + adjustment)) {
            throttledLog.info("INVALID_STAT", "Invalid stat:: numScheduledFiles {}", (numScheduledFiles + adjustment));
            return;
        }
        this.numScheduledFiles += adjustment;
    }

    /**
     * The size of all files scheduled as part of the current backup.
     */
    public synchronized long getNumScheduledBytes() {
        return numScheduledBytes;
    }

    /**
     * Sets the number of bytes that are currently scheduled
     */
    public synchronized void setNumScheduledBytes(long numScheduledBytes) {
        if (!BackupUsageStatValidator.isValidNumBytes(numScheduledBytes)) {
            throttledLog.info("INVALID_STAT", "Invalid stat:: numScheduledBytes {}", numScheduledBytes);
            return;
        }
        this.numScheduledBytes = numScheduledBytes;
    }

    public synchronized void adjustNumScheduledBytes(long adjustment) {
        // Same rule as for files, but in long arithmetic.
        if (!BackupUsageStatValidator.isValidNumBytes(numScheduledBytes + adjustment)) {
            throttledLog.info("INVALID_STAT", "Invalid stat:: numScheduledBytes {}", (numScheduledBytes + adjustment));
            return;
        }
        this.numScheduledBytes += adjustment;
    }

    /**
     * The number of files still to be analyzed/completed.
     */
    public synchronized int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    /**
     * Sets the number of files remaining
     */
    public synchronized void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        if (!BackupUsageStatValidator.isValidNumFiles(numRemainingFilesToBackup)) {
            throttledLog.info("INVALID_STAT", "Invalid stat:: numRemainingFilesToBackup {}", numRemainingFilesToBackup);
            return;
        }
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
    }

    public synchronized void adjustNumRemainingFileToBackup(int adjustment) {
        // Checks the resulting total. A rejected adjustment leaves the count unchanged.
        if (!BackupUsageStatValidator.isValidNumFiles(numRemainingFilesToBackup + adjustment)) {
            throttledLog.info("INVALID_STAT", "Invalid stat:: numRemainingFilesToBackup {}", (numRemainingFilesToBackup + adjustment));
            return;
        }
        this.numRemainingFilesToBackup += adjustment;
    }

    /**
     * The number of source bytes remaining to be analyzed/completed.
     * */
    public synchronized long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    /**
     * Sets the number of source bytes remaining to be backed up.
     * */
    public synchronized void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        if (!BackupUsageStatValidator.isValidNumBytes(numRemainingSourceBytes)) {
            throttledLog.info("INVALID_STAT", "Invalid stat:: numRemainingSourceBytes {}", numRemainingSourceBytes);
            return;
        }
        this.numRemainingSourceBytes = numRemainingSourceBytes;
    }

    public synchronized void adjustNumRemainingSourceBytes(long adjustment) {
        // Checks the resulting total. A rejected adjustment leaves the byte count unchanged.
        if (!BackupUsageStatValidator.isValidNumBytes(numRemainingSourceBytes + adjustment)) {
            throttledLog.info("INVALID_STAT", "Invalid stat:: numRemainingSourceBytes {}", (numRemainingSourceBytes + adjustment));
            return;
        }
        this.numRemainingSourceBytes += adjustment;
    }

    @Override
    public String toString() {
        // The active flag is not included in this text.
        return "BackupSessionStats [backupSessionId=" + backupSessionId + ", lastBackupTimestamp=" + lastBackupTimestamp
                + ", lastCompletedBackupTimestamp=" + lastCompletedBackupTimestamp + ", nextBackupTimestamp="
                + nextBackupTimestamp + ", resumeTimestamp=" + resumeTimestamp + ", numScheduledFiles="
                + numScheduledFiles + ", numScheduledBytes=" + numScheduledBytes + ", numRemainingFilesToBackup="
                + numRemainingFilesToBackup + ", numRemainingSourceBytes=" + numRemainingSourceBytes + "]";
    }
}
