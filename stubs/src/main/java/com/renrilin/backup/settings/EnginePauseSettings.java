// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.settings;

import com.renrilin.setting.StringArraySetting;

/** Settings of pausing the backup. */
public final class EnginePauseSettings {

    /** The backup set types (their keys) the user may pause; none when unset. */
    public static final StringArraySetting ALLOWED_PAUSE_TYPES = new StringArraySetting("device_backup_allowedPauseTypes");

    private EnginePauseSettings() {
    }
}
