/*
 * Lists one setting's values across scopes in ascending specificity, following a comparator given
 * at construction, and skips scopes that have no value or an invalid one.
 */
package com.renrilin.service.settings;

import com.lorbetec.service.settings.SettingValue;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ScopedSettingSorter {
    private final static List<SettingScope> ALL_SCOPES = ImmutableList.of(
        SettingScope.SYSTEM,
        SettingScope.ORG,
        SettingScope.USER,
        SettingScope.DEVICE
    );

    /**
     * This is a mutable copy because the constructor sorts it in place. Only the four
     * non-deprecated scopes are listed, so values at deprecated scopes are never returned.
     */
    private final List<SettingScope> scopesInAscendingOrder = new ArrayList<>(ALL_SCOPES);

    ScopedSettingSorter(Comparator<SettingScope> scopesByAscendingSpecificityComparator) {
        scopesInAscendingOrder.sort(scopesByAscendingSpecificityComparator);
    }

    Iterable<SettingValue> getByLeastSpecific(ScopedSetting scopedSetting) {
        return buildIterable(scopedSetting, scopesInAscendingOrder);
    }

    private Iterable<SettingValue> buildIterable(ScopedSetting scopedSetting,
        List<SettingScope> orderedScopes) {
        List<SettingValue> sortedValues = new ArrayList<>();

        // The result follows orderedScopes. For example, valid SYSTEM and DEVICE values with an
        // invalid USER value give two entries.
        for (SettingScope scope : orderedScopes) {
            SettingValue val = scopedSetting.getByScope(scope);
            if (val != null && val.isValid()) {
                sortedValues.add(val);
            }
        }

        return sortedValues;
    }
}
