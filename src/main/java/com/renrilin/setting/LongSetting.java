package com.renrilin.setting;

/**
 * A long number setting.
 */
public class LongSetting extends SettingDefinition<Long> {

    public LongSetting(String name, long defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Long getValue(String value) {
        return Long.parseLong(value.trim());
    }
}
