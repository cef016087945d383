package com.renrilin.setting;

/**
 * A long number setting; a null default leaves it unset.
 */
public class LongSetting extends SettingDefinition<Long> {

    public LongSetting(String name, Long defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Long getValue(String value) {
        return Long.parseLong(value.trim());
    }
}
