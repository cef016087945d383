package com.renrilin.service.settings;

import com.lorbetec.service.settings.SettingValue;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * The values of one setting key, one per scope.
 */
class ScopedSetting {

    private final String key;
    private final Map<SettingScope, SettingValue> valuesByScope = new EnumMap<>(SettingScope.class);

    /**
     * Of two values at one scope the last one is kept.
     */
    ScopedSetting(String key, Collection<SettingValue> values) {
        this.key = key;
        for (SettingValue value : values) {
            valuesByScope.put(value.getScope(), value);
        }
    }

    SettingValue getByScope(SettingScope scope) {
        return valuesByScope.get(scope);
    }

    @Override
    public String toString() {
        return "ScopedSetting[" + key + "=" + valuesByScope + "]";
    }
}
