package com.renrilin.engine.v3.fileactivity.scan;

/**
 * The following defines the reasons unscheduled scans are requested.
 * 
 * The other reasons are defined in ScheduledScanReason.
 * 
 */
public enum UnscheduledScanReason
{
    /**
     * toString yields the reason text, not the constant name; UNSPECIFIED renders as an empty
     * string, so use name() to identify it.
     */
    DIR_REQUIRES_SCAN("Directory requires scan"), USER_REQUESTED_SCAN("Path scan requested by user"), ROOT_PATHS_UPDATED("Root paths updated"), INIT_ZERO_PLANS(
        "FileActivityService initialized with zero plans found"), WATCH_PATHS_UPDATED_ZERO_PLANS("Watched paths updated with zero plans found"), V3_ENABLED(
            "V3 engine enabled"), UNSPECIFIED("");

    private String reasonText;

    private UnscheduledScanReason(String reasonText) {
        this.reasonText = reasonText;
    }

    @Override
    public String toString() {
        return reasonText;
    }
}
