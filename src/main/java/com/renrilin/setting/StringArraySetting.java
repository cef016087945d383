package com.renrilin.setting;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Arrays;
import java.util.List;

/**
 * A list of strings, stored as a JSON array or as comma-separated text. No default.
 */
public class StringArraySetting extends SettingDefinition<List<String>> {

    public StringArraySetting(String name) {
        super(name, null);
    }

    @Override
    public List<String> getValue(String value) {
        String v = value.trim();
        if (v.startsWith("[")) {
            try {
                return Arrays.asList(new Gson().fromJson(v, String[].class));
            } catch (JsonParseException e) {
                throw new IllegalArgumentException("Not a JSON string array: " + value, e);
            }
        }
        return Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
