package com.renrilin.service.settings;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * What the authority says about a group of scopes: when their settings last changed and whether
 * the settings it sent for them are complete (up to date). The org group holds the SYSTEM and ORG
 * scopes, the device group the USER and DEVICE scopes.
 */
class ScopeGroupState {

    final Set<SettingScope> includedScopes;
    final Date settingsDate;
    final boolean upToDate;

    private ScopeGroupState(Set<SettingScope> includedScopes, Date settingsDate, boolean upToDate) {
        this.includedScopes = includedScopes;
        this.settingsDate = settingsDate;
        this.upToDate = upToDate;
    }

    static ScopeGroupState createOrgScopeGroupState(Date settingsDate, boolean upToDate) {
        return new ScopeGroupState(EnumSet.of(SettingScope.SYSTEM, SettingScope.ORG), settingsDate, upToDate);
    }

    static ScopeGroupState createDeviceScopeGroupState(Date settingsDate, boolean upToDate) {
        return new ScopeGroupState(EnumSet.of(SettingScope.USER, SettingScope.DEVICE), settingsDate, upToDate);
    }

    @Override
    public String toString() {
        return "ScopeGroupState[scopes=" + includedScopes + ", date=" + settingsDate + ", upToDate=" + upToDate + "]";
    }
}
