/*
 * Tracks how many minutes the machine appears to have slept by comparing the gap between
 * successive checks with the expected one-minute delay. The first check seeds the sleep count and
 * last awake time from the app state. Each check adds the whole minutes of any oversized gap,
 * writes the awake time and count back to the app state, and saves the model once more than eight
 * hours have passed since the last save.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

public class SystemSleepCheck implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(SystemSleepCheck.class);

    private static final long DELAY = 60000;

    /**
     * Slack in milliseconds beyond DELAY before a gap counts as sleep.
     */
    private static final double ACCEPTABLE_DELTA = 600;

    private static final long SAVE_DELAY = 28800000L;

    private final CPService app;

    private int sleepMinutes = 0;
    private long activeTime = 0; // so we start at 0
    private long lastSaved;

    public SystemSleepCheck(CPService app) {
        this.app = app;
    }

    public void reset() {
        sleepMinutes = 0;
    }

    public int getSleepMinutes() {
        return sleepMinutes;
    }

    public void setSleepMinutes(int minutes) {
        this.sleepMinutes = minutes;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        // Init activeTime and sleepMinutes
        if (activeTime < 1) {
            this.sleepMinutes = app.getModel().getAppState().getSleepMinutes();
            this.activeTime = app.getModel().getAppState().getAwakeTime();
        }

        long now = Time.getNowInMillis();
        if (activeTime > 0) {
            long diff = now - activeTime;
            // Example: diff 185000 gives 185000 - 60000 = 125000 > 600, so 185000 / 60000 = 3
            // whole minutes are added.
            if ((diff - DELAY) > ACCEPTABLE_DELTA) {
                // we slept
                this.sleepMinutes += diff / DELAY;
            }
            if (log.isTraceEnabled()) {
                log.trace("MinutesSleeping={}, Diff={}, Delta={}, Delay={}", sleepMinutes, diff, ACCEPTABLE_DELTA, DELAY);
            }
        }
        activeTime = now;

        app.getModel().getAppState().markAwakeTime(activeTime, sleepMinutes);

        // lastSaved starts at 0, so the first check always saves.
        if ((now - lastSaved) > SAVE_DELAY) {
            app.getModel().save();
            lastSaved = now;
        }

        return true;
    }

}
