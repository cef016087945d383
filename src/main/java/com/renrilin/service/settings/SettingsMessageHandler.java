/*
 * Callback for settings pushed from the authority; SettingsManager implements it and SettingsAgent
 * calls it.
 */
package com.renrilin.service.settings;

import com.lorbetec.service.settings.SettingValue;

import java.util.List;

public interface SettingsMessageHandler {
    void onSettingsUpdate(List<SettingValue> messageSettings);
}
