package com.renrilin.messaging;

import com.renrilin.setting.SettingDefinition;

/**
 * Gives the messaging layer the values of its settings.
 */
public interface IMessagingSettingProvider {

    <T> T fetchSetting(SettingDefinition<T> key);

    default boolean fetchBooleanSetting(SettingDefinition<Boolean> key, boolean defaultValue) {
        Boolean value = fetchSetting(key);
        return value != null ? value : defaultValue;
    }
}
