package com.renrilin.service.settings;

import java.util.Comparator;

/**
 * Orders scopes from least to most specific: SYSTEM, ORG, USER, DEVICE.
 */
class ScopeSpecificityComparator implements Comparator<SettingScope> {

    @Override
    public int compare(SettingScope a, SettingScope b) {
        return Integer.compare(a.getValue(), b.getValue());
    }
}
