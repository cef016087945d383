/*
 * Read access to general and per-backup-set setting values, plus a call that refreshes the local
 * settings from the authority.
 */
package com.renrilin.service.settings;

import com.renrilin.setting.SettingDefinition;

public interface ISettingsManager {
    <T> T getGeneralSetting(SettingDefinition<T> settingDefinition);
    <T> T getBackupSetSetting(SettingDefinition<T> settingDefinition, long backupSetId);
    void retrieveSettingsFromAuthority();
}
