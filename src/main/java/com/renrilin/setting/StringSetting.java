package com.renrilin.setting;

/**
 * A text setting, read as stored; no default.
 */
public class StringSetting extends SettingDefinition<String> {

    public StringSetting(String name) {
        super(name, null);
    }

    @Override
    public String getValue(String value) {
        return value;
    }
}
