/*
 * Setting scopes, each with a fixed integer code that getValue returns in place of the ordinal.
 */
package com.renrilin.service.settings;

public enum SettingScope {
    SYSTEM(0),
    ORG(1),
    /**
     * Deprecated scopes keep their codes, but SettingValueAdapter maps them to null.
     */
    @Deprecated
    ORG_PLAN(2),
    @Deprecated
    PLAN(3),
    USER(4),
    @Deprecated
    PLAN_USER(5),
    DEVICE(6),
    @Deprecated
    PLAN_DEVICE(7);

    private final int value;

    SettingScope(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }
}
