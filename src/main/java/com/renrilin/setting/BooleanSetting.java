package com.renrilin.setting;

/**
 * A true/false setting; the stored text is "true" or "false" in any case.
 */
public class BooleanSetting extends SettingDefinition<Boolean> {

    public BooleanSetting(String name) {
        this(name, false);
    }

    public BooleanSetting(String name, boolean defaultValue) {
        super(name, defaultValue);
    }

    @Override
    public Boolean getValue(String value) {
        String v = value.trim();
        if (v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean: " + value);
    }
}
