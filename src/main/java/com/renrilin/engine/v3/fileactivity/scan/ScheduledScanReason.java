/*
 * Lists the reasons a scan gets scheduled or rescheduled, with each constant carrying a readable
 * sentence.
 */
package com.renrilin.engine.v3.fileactivity.scan;

/**
 * The following defines the reasons a scan will be scheduled or the scan rescheduled
 */
public enum ScheduledScanReason
{
    INIT("FileActivityService initialized"), SCAN_COMPLETED("Scan complete / scheduling next scan"), PRIORITIZE_REQUESTED_SCAN("Prioritize user-requested scan"), PRIORITIZE_SYSTEM_SCAN(
        "Prioritize system path scan"), WATCH_PATHS_UPDATED("Watched paths updated"), SCAN_INTERVAL_CHANGED("Scan interval has changed"), BACKUPSESSION_ADDED(
            "BackupSession added"), BACKUPSESSION_RECOVERY("BackupSession recovery"), FILE_EXCLUSIONS_CHANGED(
                "The file exclusions changed"), LFV_INCONSISTENCY_DETECTED("An inconsistency was detected in the LFV"), V1V3_RESCAN(
                    "Rescan after upgrade"), SCAN_OVERDUE("Scan rescheduled because it was overdue"), UNSPECIFIED("");

    /**
     * This text is shown in place of the constant name wherever a reason is logged.
     */
    private final String reasonText;

    private ScheduledScanReason(String reasonText) {
        this.reasonText = reasonText;
    }

    /**
     * Returns the reason text rather than name(), so use name() or valueOf for lookups.
     */
    @Override
    public String toString() {
        return reasonText;
    }
}
