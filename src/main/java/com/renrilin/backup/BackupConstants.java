package com.renrilin.backup;

import com.renrilin.setting.ExclusionListSetting;
import com.renrilin.setting.LongSetting;

/** Settings of the backup shared by the controller and the V3 engine. */
public final class BackupConstants {

    /** Floor of a backup set's backup frequency; 0 leaves the set's own frequency in force. */
    public static final LongSetting DEVICE_BACKUP_FREQUENCY_LOWER_BOUND_MINS_SETTING =
            new LongSetting("device_backup_frequencyLowerBoundMins", 0L);
    /** How long after the service starts the file scan waits. */
    public static final LongSetting FILE_SCAN_STARTUP_DELAY_MILLIS_SETTING =
            new LongSetting("device_fileScan_startupDelayMillis", 300000L);
    /** Exclusions the authority adds to every cloud backup set. */
    public static final ExclusionListSetting DEVICE_PRESERVATION_EXCLUSIONS =
            new ExclusionListSetting("device_preservation_exclusions");

    private BackupConstants() {
    }
}
