/*
 * Reads messaging settings from the current settings manager, falling back to the setting's own
 * default when the manager returns null.
 */
package com.renrilin.messaging;

import com.renrilin.setting.SettingDefinition;

/**
 * Default implementation of {@link IMessagingSettingProvider} for use within client processes.
 */
public class ClientMessagingSettingProvider implements IMessagingSettingProvider {

    private final ISettingsManagerProvider settingsManagerProvider;

    public ClientMessagingSettingProvider(ISettingsManagerProvider settingsManagerProvider) {
        this.settingsManagerProvider = settingsManagerProvider;
    }

    @Override
    public <T> T fetchSetting(SettingDefinition<T> key) {
        // The manager is fetched on each call, so a replaced manager is used without rebuilding
        // this object.
        T value = settingsManagerProvider.getSettingsManager().getGeneralSetting(key);
        return value != null ? value : key.getDefaultValue();
    }
}
