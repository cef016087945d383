package com.renrilin.setting;

/**
 * A whole number setting.
 */
public class IntSetting extends SettingDefinition<Integer> {

    public IntSetting(String name, int defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Integer getValue(String value) {
        return Integer.parseInt(value.trim());
    }
}
