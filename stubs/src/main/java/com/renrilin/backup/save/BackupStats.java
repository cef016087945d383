// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.save;

import com.renrilin.utils.Stopwatch;

import java.io.Serializable;

/** Totals of one backup or restore session between a source and a target. */
public class BackupStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceId;
    private final long targetId;
    private final transient Stopwatch sessionStopwatch;
    private long lastBackupTimestamp = -1L;
    private long sessionSourceBytesCompleted;
    private long sessionLastSourceBytesCompletedTimestamp = -1L;
    private long sessionActualBytesSent;
    private int sessionFilesCompleted;
    private double sendRateInBytesPerSec;
    private double receiveRateInBytesPerSec;
    private double sessionCompletedRateInBytesPerSec;

    public BackupStats(long sourceId, long targetId) {
        this(sourceId, targetId, new Stopwatch());
    }

    public BackupStats(long sourceId, long targetId, Stopwatch sessionStopwatch) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.sessionStopwatch = sessionStopwatch;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public Stopwatch getSessionStopwatch() {
        return sessionStopwatch;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public long getSessionSourceBytesCompleted() {
        return sessionSourceBytesCompleted;
    }

    public void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
        this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
    }

    public long getSessionLastSourceBytesCompletedTimestamp() {
        return sessionLastSourceBytesCompletedTimestamp;
    }

    public long getSessionActualBytesSent() {
        return sessionActualBytesSent;
    }

    public void incrementSessionActualBytesSent(long bytes) {
        this.sessionActualBytesSent += bytes;
    }

    public int getSessionFilesCompleted() {
        return sessionFilesCompleted;
    }

    public void incrementSessionFilesCompleted(int files) {
        this.sessionFilesCompleted += files;
    }

    public double getSendRateInBytesPerSec() {
        return sendRateInBytesPerSec;
    }

    public void setSendRateInBytesPerSec(double sendRateInBytesPerSec) {
        this.sendRateInBytesPerSec = sendRateInBytesPerSec;
    }

    public double getReceiveRateInBytesPerSec() {
        return receiveRateInBytesPerSec;
    }

    public double getSessionCompletedRateInBytesPerSec() {
        return sessionCompletedRateInBytesPerSec;
    }

    public void setSessionCompletedRateInBytesPerSec(double rate) {
        this.sessionCompletedRateInBytesPerSec = rate;
    }
}
