/*
 * Decides whether backups may run right now and how long until that answer next changes. Once a
 * run window is set and start has been called, performCheck starts or stops the backup manager,
 * enables or disables backup with a reason code, and stores the time until the next window edge in
 * delay for getDelay. The busy and battery setters feed the same check and rerun it only when
 * their flag actually flips. All state except the two atomic flags is read and written under this
 * object's lock.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupManager;
import com.renrilin.backup.RunWindow;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupSchedule implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(BackupSchedule.class);
    private static final String NAME = BackupSchedule.class.getSimpleName() + ".";

    private boolean started = false;
    private RunWindow runWindow = null;
    /**
     * Milliseconds until the next window start or end, as computed by performCheck; Long.MAX_VALUE
     * means no change is due, which holds before the first check, while not running, and for an
     * always-on window.
     */
    private long delay = Long.MAX_VALUE; //we'll normalize this during the first check

    private final IBackupManager backup;
    /**
     * Reason given on the most recent disable; enableBackup sends it back with the enable call,
     * and it is null only before any disable has happened.
     */
    private BackupNotReadyCode lastDisabledCode;

    /**
     * Atomic so the setters can change them without taking this object's lock; their compareAndSet
     * calls detect a real change.
     */
    private AtomicBoolean systemBusy = new AtomicBoolean(false);
    private AtomicBoolean batteryBlocked = new AtomicBoolean(false);

    public BackupSchedule(BackupController backup) {
        this.backup = backup;
    }

    /**
     * A second call does nothing. It only sets the flag; the backup manager is not touched until
     * the next performCheck.
     */
    public synchronized void start() {
        if (started) {
            return;
        }

        started = true;
    }

    /**
     * <p>
     * Determine if the schedule contains no delay period, specifically because it is null (non-existent) or
     * <code>always == true</code>.
     * </p>
     */
    private boolean isScheduleAlways() {
        return ((runWindow == null) || runWindow.isAlwaysRun());
    }

    public synchronized void setRunWindow(RunWindow window) {
        this.runWindow = window;

        if (runWindow != null) {
            if (runWindow.isAlwaysRun()) {
                HistoryLogger.info(NAME + "always");
            } else {
                HistoryLogger.info(NAME + "between", runWindow.getStartTimeOfDay(), runWindow.getEndTimeOfDay());
            }
        }
    }

    public synchronized long getDelay() {
        return delay;
    }

    /**
     * False before start or with no window; otherwise true for an always-on window, else true only
     * inside the window or when the manager reports a missed daily scan. within may throw
     * ParseException for a window that cannot be parsed.
     */
    public synchronized boolean isBackupEnabled() throws ParseException {
        if (!isRunning() || (runWindow == null)) {
            return false;
        } else if (runWindow.isAlwaysRun()) {
            return true;
        } else {
            return (runWindow.within() || missedScheduledDailyScan());
        }
    }

    public synchronized boolean isRunning() {
        return started;
    }

    /**
     * Determine if system reports as busy.
     *
     * @return the last known system busy state.
     */
    public boolean isSystemBusy() {
        return systemBusy.get();
    }

    /**
     * Set system busy state
     *
     * @param busy is system busy
     */
    public void setSystemBusy(boolean busy) {
        // compareAndSet(!busy, busy) succeeds only when the stored value differs, e.g. stored
        // false and busy true; setting the same value again skips the recheck and only traces.
        if (systemBusy.compareAndSet(!busy, busy)) {
            log.debug("BackupSchedule system busy state changed to " + systemBusy);
            performCheck();
        } else {
            if (log.isTraceEnabled()) {
                log.trace("BackupSchedule system busy state already set as " + systemBusy);
            }
        }
    }

    public boolean isBatteryBlocked() {
        return batteryBlocked.get();
    }

    public void setBatteryBlocked(boolean blocked) {
        // Same change-only rule as setSystemBusy: performCheck runs only when the flag actually
        // flips.
        if (batteryBlocked.compareAndSet(!blocked, blocked)) {
            log.debug("BackupSchedule battery blocked state changed to " + batteryBlocked);
            performCheck();
        } else {
            if (log.isTraceEnabled()) {
                log.trace("BackupSchedule battery blocked state already set as " + batteryBlocked);
            }
        }
    }

    @Override
    public synchronized boolean performCheck() {
        try {
            long now = Time.getNow().getTime();
            boolean running = isRunning();
            boolean enabled = isBackupEnabled();

            if (backup != null) {
                if (running) {
                    // start is called on every check while running, and stop on every check
                    // otherwise, not just on transitions.
                    backup.start();
                    if (enabled) {
                        // Busy is tested before battery, so when both hold the reason sent is
                        // BUSY.
                        if (isSystemBusy()) {
                            disableBackup(BackupNotReadyCode.BUSY);
                        } else if (isBatteryBlocked()) {
                            disableBackup(BackupNotReadyCode.BATTERY_BLOCKED);
                        } else {
                            enableBackup();
                        }
                    } else {
                        disableBackup(BackupNotReadyCode.DISABLED);
                    }
                } else {
                    backup.stop();
                    disableBackup(BackupNotReadyCode.DISABLED);
                }
            }

            if (!running) {
                delay = Long.MAX_VALUE;
            } else if (isScheduleAlways()) {
                delay = Long.MAX_VALUE;
            } else {
                // The next change is whichever window edge comes first. Example: window 22:00 to
                // 06:00 and now 23:00, so BEGIN is tomorrow 22:00 and END is tomorrow 06:00; NEXT
                // is END and delay is seven hours.
                long BEGIN = getResumeBackupTime();
                long END = getNextTime(runWindow.getEndTimeOfDayInMillis());
                long NEXT = Math.min(BEGIN, END);

                delay = NEXT - now;
            }

            if (log.isDebugEnabled()) {
                log.debug("isStarted=" + running + ", isBackupEnabled=" + enabled + ", delay=" + delay);
            }
        } catch (ParseException e) {
            log.warn("Unable to parse " + runWindow);
        }

        return true;
    }

    private void enableBackup() {
        // Re-enabling passes along the code from the last disable, or DISABLED when none was
        // recorded.
        BackupNotReadyCode code = (lastDisabledCode != null) ? (lastDisabledCode) : (BackupNotReadyCode.DISABLED);
        backup.enableBackup(true, code);
    }

    private void disableBackup(BackupNotReadyCode code) {
        lastDisabledCode = code;
        backup.enableBackup(false, code);
    }

    private synchronized boolean missedScheduledDailyScan() {
        return (backup != null) && backup.missedScheduledDailyScan();
    }

    /**
     * Next occurrence of the window start; returns 0 for a null or always-on window and when the
     * start time cannot be parsed.
     */
    private synchronized long getResumeBackupTime() {
        long time = 0;
        try {
            if (!isScheduleAlways()) {
                time = getNextTime(runWindow.getStartTimeOfDayInMillis());
            }
        } catch (ParseException e) {
            log.warn("Unable to parse " + runWindow);
        }
        return time;
    }

    /**
     * Compute the next occurrence of the specified time of day
     *
     * @param time the time of day to compute
     * @return return the next occurrence
     */
    private static long getNextTime(int time) {
        Date NOW = Time.getNow();
        Date TODAY = Time.getDatePart(NOW);

        // Start of today's date plus the offset; a time already past today moves to tomorrow.
        // Example: offset 3,600,000 (01:00) at 23:00 gives tomorrow 01:00. A time exactly equal to
        // now is not moved.
        long nextTime = TODAY.getTime() + time;
        if (nextTime < NOW.getTime()) {
            nextTime += 86400000L; // one day
        }

        return nextTime;
    }

    public synchronized void log() {
        log.info("BackupSchedule.started=" + started);
        log.info("BackupSchedule.delay=" + delay);
        log.info("BackupSchedule.systemBusy=" + systemBusy);
        log.info("BackupSchedule.batteryBlocked=" + batteryBlocked);
        log.info("BackupSchedule.runWindow=" + runWindow);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("started=").append(started);
        buffer.append(", delay=").append(delay);
        buffer.append(", systemBusy=").append(systemBusy);
        buffer.append(", batteryBlocked=").append(batteryBlocked);
        buffer.append(", runWindow=").append(runWindow);
        buffer.append(" ]");
        return buffer.toString();
    }
}
