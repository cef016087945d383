/*
 * Holds serializable application state: the reauthorization interval, when the app last woke and
 * for how many minutes it slept, when it was last authorized, and the last reauthorization error.
 * A first-run flag is kept only for the life of the process.
 */
package com.ixlatra.service.model;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.io.Serializable;

public class AppState implements Serializable {

    private static final long serialVersionUID = -8035450553653691084L;

    private static final Logger log = LoggerFactory.getLogger(AppState.class);

    // one day in milliseconds
    public static final long DEFAULT_REAUTH_INTERVAL = 86400000L;

    private long reauthorizeInterval = DEFAULT_REAUTH_INTERVAL;
    private int sleepMinutes = 0;
    private long lastAwakeTime = 0;
    private long lastAuthorizedTime = 0;
    private Enum<?> reauthorizeError;

    // not persisted
    private transient boolean firstRun = false;

    public AppState() {
    }

    /**
     * Only the interval is reset; the awake, sleep and authorization values and the error keep
     * what they held.
     */
    public void clear() {
        reauthorizeInterval = DEFAULT_REAUTH_INTERVAL;
    }

    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    public void setReauthorizeInterval(final long reauthInterval) {
        this.reauthorizeInterval = reauthInterval;
    }

    public long getAwakeTime() {
        return lastAwakeTime;
    }

    public int getSleepMinutes() {
        return sleepMinutes;
    }

    /**
     * Both values are set together, so the stored sleep minutes always belong to the stored awake
     * time.
     */
    public void markAwakeTime(final long time, final int sleepMinutes) {
        this.lastAwakeTime = time;
        this.sleepMinutes = sleepMinutes;
    }

    public void log() {
        try {
            log.info("AppState.reauthorizeInterval=" + reauthorizeInterval);
            // Zero means never set, so those times are left out of the log.
            if (lastAwakeTime > 0) {
                log.info("AppState.lastAwakeTime=" + Time.getTimeString(lastAwakeTime));
            }
            if (lastAuthorizedTime > 0) {
                log.info("AppState.lastAuthorizedTime=" + Time.getTimeString(lastAuthorizedTime));
            }
            log.info("AppState.sleepMinutes=" + sleepMinutes);
            log.info("AppState.firstRun=" + firstRun);
        } catch (final Throwable e) {
            log.warn(e.toString(), e);
        }
    }

    public void setLastAuthorizedTime(final long lastAuthTime) {
        this.lastAuthorizedTime = lastAuthTime;
    }

    public long getLastAuthorizedTime() {
        return lastAuthorizedTime;
    }

    public void setReauthorizeError(final Enum<?> reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }

    public Enum<?> getReauthorizeError() {
        return reauthorizeError;
    }

    public void setFirstRun(final boolean firstRun) {
        this.firstRun = firstRun;
    }

    public boolean isFirstRun() {
        return this.firstRun;
    }

}
