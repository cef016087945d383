package com.renrilin.setting;

import com.renrilin.io.exclusions.v2.ExclusionList;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * An exclusion list setting, stored as the list's JSON. No default.
 */
public class ExclusionListSetting extends SettingDefinition<ExclusionList> {

    public ExclusionListSetting(String name) {
        super(name, null);
    }

    @Override
    public ExclusionList getValue(String value) {
        try {
            return new Gson().fromJson(value, ExclusionList.class);
        } catch (JsonParseException e) {
            throw new SettingsValidationException("Invalid exclusion list for " + getName(), e);
        }
    }
}
