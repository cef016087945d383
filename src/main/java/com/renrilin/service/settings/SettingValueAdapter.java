/*
 * Turns protobuf settings into SettingValue objects: it translates the scope, drops the value when
 * the batch is a deletion, and marks each result as saved.
 */
package com.renrilin.service.settings;

import com.renrilin.protos.shared.authority.SettingsStructure;
import com.lorbetec.service.settings.SettingValue;

import java.util.Collection;
import java.util.List;

public class SettingValueAdapter {

    /**
     * The deprecated plan scopes become null, so such values match none of the scopes
     * ScopedSettingSorter walks and are never resolved.
     */
    private static SettingScope fromProto(SettingsStructure.Scope scope) {
        return switch (scope) {
            case SYSTEM -> SettingScope.SYSTEM;
            case ORG -> SettingScope.ORG;
            case USER -> SettingScope.USER;
            case DEVICE -> SettingScope.DEVICE;
            case ORG_PLAN, PLAN, PLAN_USER, PLAN_DEVICE -> null;
        };
    }

    public static List<SettingValue> fromProto(Collection<SettingsStructure.Setting> protoSettings, boolean deleted) {
        return protoSettings.stream().map(it -> fromProto(it, deleted)).toList();
    }

    public static SettingValue fromProto(SettingsStructure.Setting protoSetting, boolean deleted) {
        SettingScope scope = fromProto(protoSetting.getScope());
        // A deleted batch keeps the key, scope and lock flag but nulls the value, so the change
        // check sees a value difference against storage.
        String value = protoSetting.hasValue() && !deleted ? protoSetting.getValue() : null;
        Long backupSetId = protoSetting.hasBackupSetId() ? protoSetting.getBackupSetId() : null;
        SettingValue setting = new SettingValue(protoSetting.getKey(), value, scope, protoSetting.getLocked(), backupSetId);
        // These are marked saved because they came from the authority, and getChangedSettings lets
        // unsaved stored values win over unlocked proposals.
        setting.setSaved(true);
        return setting;
    }
}
