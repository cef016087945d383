/*
 * API command that reads one general setting by key as a string and returns empty when the result
 * is blank.
 */
package com.renrilin.service.settings;

import com.renrilin.service.ApiClientCmd;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.setting.StringSetting;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class SettingGetApiCmd extends ApiClientCmd<Optional<String>> {

    /**
     * This is field-injected after construction, so exec needs injection to have happened first.
     */
    @Inject
    private ISettingsManager settings;

    private final String key;

    public SettingGetApiCmd(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public Optional<String> exec() {
        StringSetting setting = new StringSetting(key);
        String value = settings.getGeneralSetting(setting);
        // getGeneralSetting already falls back to the definition's default, so only a blank or
        // whitespace-only result becomes empty.
        if (StringUtils.isNotBlank(value)) {
            return Optional.of(value);
        }

        return Optional.empty();
    }
}
