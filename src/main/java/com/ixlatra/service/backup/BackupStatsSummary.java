/*
 * Serializable snapshot of backup state for a UI or client: overall status, last and next backup
 * times, the computers involved in sending, receiving and restoring, send progress and rate, and
 * the busy and battery-blocked flags. Current activities are held as one int of bit flags from
 * Activity, combined and tested through the add, remove and is methods. setBackupStats fills the
 * sending figures and next scheduled time from a BackupClientStats and a license; every other
 * field is set on its own through plain setters.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupUsageStats;

import java.io.Serializable;

/**
 * This is everything backup-related that a UI/Client would ever want to know about.
 */
public class BackupStatsSummary implements Serializable {
    /**
     * Fixed version id, so serialized instances stay readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1000393294573940606L;

    /**
     * Each flag is a distinct power of two, so any set of them fits in one int without overlap.
     */
    public interface Activity {
        int SENDING = 1;
        int RECEIVING = 2;
        int STARTED = 4;
        int RESTORING_FROM = 8;
        int SCANNING = 16;
        int VALIDATING = 32;
        int LICENSED = 64;

        /**
         * Composite mask 1 | 16 | 32 = 49 for sending, scanning and validating;
         * isAnyActivities(BACKUP) asks whether any of them is active, isActivities(BACKUP)
         * requires all three.
         */
        int BACKUP = SENDING | SCANNING | VALIDATING;
    }

    // All
    private int activities;
    /**
     * Defaults: status WARNING until set, and -1 for both times to mean no value yet.
     */
    private CPRule.BackupStatus backupStatus = CPRule.BackupStatus.WARNING;
    private long lastBackupTime = -1;
    private long nextScheduledTime = -1;

    private long receivingComputer;

    private int numFilesBackedUp;

    private long resumeSystemTime;

    private long restoringFromComputer;

    private long sendingComputer;

    private int sendingNumRemainingFilesToBackup;

    private long sendingNumRemainingBytesToSend;

    private long sendingTotalNumBytes;

    private int sendingTotalNumFiles;

    private long sendingSendRateInBytesPerSec;

    private boolean systemBusy;

    private boolean batteryBlocked;

    public BackupStatsSummary() {
    }

    public int getSendingNumRemainingFilesToBackup() {
        return this.sendingNumRemainingFilesToBackup;
    }

    public void setSendingNumRemainingFilesToBackup(int sendingRemainingCount) {
        this.sendingNumRemainingFilesToBackup = sendingRemainingCount;
    }

    public long getResumeSystemTime() {
        return this.resumeSystemTime;
    }

    /**
     * Stores the value exactly as given; no unit conversion happens here.
     */
    public void setResumeSystemTime(long pauseDurationInMinutes) {
        this.resumeSystemTime = pauseDurationInMinutes;
    }

    public long getReceivingComputer() {
        return this.receivingComputer;
    }

    public void setReceivingComputer(long receivingComputer) {
        this.receivingComputer = receivingComputer;
    }

    public int getActivities() {
        return this.activities;
    }

    /**
     * OR keeps existing flags: 4 (STARTED) plus 1 (SENDING) gives 5.
     */
    public void addActivities(int activities) {
        this.activities |= activities;
    }

    /**
     * Clears only the given bits: 5 with 1 removed gives 4.
     */
    public void removeActivities(int activities) {
        this.activities &= ~activities;
    }

    /**
     * True only when every given bit is set: with activities 5, isActivities(BACKUP) computes 5 &
     * 49 = 1, which is not 49, so false.
     */
    public boolean isActivities(int activities) {
        return (this.activities & activities) == activities;
    }

    /**
     * True when at least one given bit is set: with activities 5, isAnyActivities(BACKUP) computes
     * 5 & 49 = 1 > 0, so true; an argument of 0 always gives false.
     */
    public boolean isAnyActivities(int activities) {
        return (this.activities & activities) > 0;
    }

    public long getSendingComputer() {
        return this.sendingComputer;
    }

    public void setSendingComputer(long sendingComputer) {
        this.sendingComputer = sendingComputer;
    }

    public int getNumFilesBackedUp() {
        return this.numFilesBackedUp;
    }

    public void setNumFilesBackedUp(int backedUpCount) {
        this.numFilesBackedUp = backedUpCount;
    }

    /**
     * A remaining count of zero or less counts as full, so a fresh object with the default 0
     * reports full.
     */
    public boolean isFullBackup() {
        // nothing left to back up
        return (getSendingNumRemainingFilesToBackup() < 1);
    }

    public long getRestoringFromComputer() {
        return this.restoringFromComputer;
    }

    public void setRestoringFromComputer(long restoringFromComputer) {
        this.restoringFromComputer = restoringFromComputer;
    }

    public CPRule.BackupStatus getBackupStatus() {
        return this.backupStatus;
    }

    public void setBackupStatus(CPRule.BackupStatus backupStatus) {
        this.backupStatus = backupStatus;
    }

    public long getLastBackupTime() {
        return this.lastBackupTime;
    }

    public void setLastBackupTime(long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    public long getNextScheduledTime() {
        return this.nextScheduledTime;
    }

    public void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    public long getSendingSendRateInBytesPerSec() {
        return this.sendingSendRateInBytesPerSec;
    }

    public void setSendingSendRateInBytesPerSec(long sendingRateInBytesPerSecond) {
        this.sendingSendRateInBytesPerSec = sendingRateInBytesPerSecond;
    }

    public long getSendingNumRemainingBytesToSend() {
        return this.sendingNumRemainingBytesToSend;
    }

    public void setSendingNumRemainingBytesToSend(long sendingRemainingBytes) {
        this.sendingNumRemainingBytesToSend = sendingRemainingBytes;
    }

    public long getSendingTotalNumBytes() {
        return this.sendingTotalNumBytes;
    }

    public void setSendingTotalNumBytes(long sendingTotalBytes) {
        this.sendingTotalNumBytes = sendingTotalBytes;
    }

    public int getSendingTotalNumFiles() {
        return this.sendingTotalNumFiles;
    }

    public void setSendingTotalNumFiles(int sendingTotalCount) {
        this.sendingTotalNumFiles = sendingTotalCount;
    }

    public boolean isSystemBusy() {
        return systemBusy;
    }

    public void setSystemBusy(boolean systemBusy) {
        this.systemBusy = systemBusy;
    }

    public boolean isBatteryBlocked() {
        return this.batteryBlocked;
    }

    public void setBatteryBlocked(boolean batteryBlocked) {
        this.batteryBlocked = batteryBlocked;
    }

    /***************************************************************************
     * Helpers
     ***************************************************************************/

    public void setBackupStats(BackupClientStats bs, ILicense license) {
        // sending
        if (this.isActivities(Activity.SENDING)) {
            // The target is recorded only when SENDING is already flagged, so addActivities must
            // run before this call for the sending computer to be updated.
            this.setSendingComputer(bs.getTargetId());
        }

        BackupUsageStats usageStats = bs.getOverallUsageStats();

        this.setNumFilesBackedUp(bs.getNumFilesBackedUp());

        // Remaining work counts bytes not yet sent plus bytes scheduled; e.g. 100 remaining and 50
        // scheduled gives 150.
        long todoSize = (usageStats.getNumRemainingSourceBytes() + usageStats.getNumScheduledBytes());
        this.setSendingNumRemainingBytesToSend(todoSize);

        // The file count is summed the same way, as an int.
        int todoFileCount = (usageStats.getNumRemainingFilesToBackup() + usageStats.getNumScheduledFiles());
        this.setSendingNumRemainingFilesToBackup(todoFileCount);

        // The cast drops any fractional part of the session rate, e.g. 1024.9 becomes 1024.
        this.setSendingSendRateInBytesPerSec((long) bs.getSessionCompletedRateInBytesPerSec());

        // Next occurrence of a backup that will happen.
        long nextBackupTime = CPClientRule.getNextOverallBackup(bs, license);
        // Totals, status, last backup time and the busy and battery flags are left as they were by
        // this method.
        this.setNextScheduledTime(nextBackupTime);
    }

    /***************************************************************************
     * To String
     ***************************************************************************/

    @Override
    public String toString() {
        // Debug line listing every field with the class name and hash code.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("backupStatus=").append(backupStatus);
        buffer.append(", activities=").append(activities);
        buffer.append(", numFilesBackedUp=").append(numFilesBackedUp);
        buffer.append(", lastBackupTime=").append(lastBackupTime);
        buffer.append(", resumeSystemTime=").append(resumeSystemTime);
        buffer.append(", receivingComputer=").append(receivingComputer);
        buffer.append(", restoringFromComputer=").append(restoringFromComputer);
        buffer.append(", sendingComputer=").append(sendingComputer);
        buffer.append(", sendingSendRateInBytesPerSec=").append(sendingSendRateInBytesPerSec);
        buffer.append(", sendingNumRemainingBytesToSend=").append(sendingNumRemainingBytesToSend);
        buffer.append(", sendingNumRemainingFilesToBackup=").append(sendingNumRemainingFilesToBackup);
        buffer.append(", sendingTotalNumBytes=").append(sendingTotalNumBytes);
        buffer.append(", sendingTotalNumFiles=").append(sendingTotalNumFiles);
        buffer.append(", systemBusy=").append(systemBusy);
        buffer.append(", batteryBlocked=").append(batteryBlocked);
        buffer.append(" ]");
        return buffer.toString();
    }
}
