package com.renrilin.engine.v3.settings;

import com.renrilin.setting.BooleanSetting;

/**
 * The V3 engine's settings that services outside the settings service watch.
 */
public final class V3EngineSetting {

    public static final BooleanSetting BACKUP_V3_ENABLED = V3EngineSettingsService.BACKUP_V3_ENABLED;

    private V3EngineSetting() {
    }
}
