package com.renrilin.service.settings;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.lorbetec.service.settings.SettingValue;

public class SettingsResolver {
    private static final Logger log = LoggerFactory.getLogger(SettingsResolver.class);

    private final ScopedSettingSorter settingValueSpecificitySorter = new ScopedSettingSorter(new ScopeSpecificityComparator());

    /**
     * Walks the values from least to most specific scope. The first locked value wins;
     * otherwise the most specific value is returned.
     */
    SettingValue resolveValue(ScopedSetting scopedSetting) {
        // Stays null when no scope holds a valid value. Example: ORG locked "a" with DEVICE "b"
        // gives "a", and with nothing locked the last value in the order wins.
        SettingValue candidate = null;
        for (SettingValue value : settingValueSpecificitySorter.getByLeastSpecific(scopedSetting)) {
            log.trace("Current value is: {}", value);
            candidate = value;
            // current is locked, then we break out
            if (value.isLocked()) {
                return candidate;
            }
        }
        return candidate;
    }
}
