package com.renrilin.engine.v3.fileactivity.scan;

/**
 * Decides how and when a follow-up scan is scheduled.
 */
public enum ScanStrategy {

    /** Force schedule now by abandoning existing jobs already in progress */
    FORCE_RESCHEDULE_NOW(true),

    /** Schedules a scan to be run now/very soon */
    RESCHEDULE(false),

    /** Force schedule this scan to run at the next opportunity, interrupting any scans already running */
    FORCE_RESCHEDULE(true),

    /** Schedule this scan to run at the next opportunity, but don't interrupt scans already running */
    RESCHEDULE_LATER(false),

    /**
     * Schedule this scan to run at the next opportunity, *not* interrupting any scans already running, and waiting a
     * brief time before performing the scan
     */
    RESCHEDULE_AFTER_DELAY(false),

    /** Schedule this scan to run at the next startup */
    RESCHEDULE_ON_STARTUP(false),

    /** Do not reschedule */
    NO_RESCHEDULE(false);

    /**
     * True only for FORCE_RESCHEDULE_NOW and FORCE_RESCHEDULE.
     */
    private final boolean interruptRunningScan;

    private ScanStrategy(boolean interruptRunningScan) {
        this.interruptRunningScan = interruptRunningScan;
    }

    /**
     * Tells whether a newly scheduled scan should interrupt one already running.
     */
    public boolean shouldInterruptRunningScan() {
        return this.interruptRunningScan;
    }

}
