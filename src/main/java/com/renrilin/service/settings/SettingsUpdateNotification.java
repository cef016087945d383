/*
 * Carries two collections of setting values, updated and removed, which are filled through the
 * nested builder and queried by setting name. The builder collects values into insertion-ordered
 * sets, and build hands those same sets to the notification without copying them. The lookups
 * compare each value's key name with the definition's name and return the first match in insertion
 * order, or null.
 */
package com.renrilin.service.settings;

import com.renrilin.setting.SettingDefinition;
import com.lorbetec.service.settings.SettingValue;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Settings Update Notification is a class that encapsulates the actual settings that were changed.
 */
public class SettingsUpdateNotification {
    private final Collection<SettingValue> updatedGeneralSettings;
    private final Collection<SettingValue> removedGeneralSettings;

    private SettingsUpdateNotification(SettingsUpdateNotificationBuilder builder) {
        this.updatedGeneralSettings = builder.updatedGeneralSettings;
        this.removedGeneralSettings = builder.removedGeneralSettings;
    }

    public <T> boolean hasSettingChanged(SettingDefinition<T> key) {
        // A setting that appears only in the removed collection also counts as changed.
        return getUpdatedGeneralSettingForKey(key) != null || getRemovedGeneralSettingForKey(key) != null;
    }

    public Collection<SettingValue> getUpdatedGeneralSettings() {
        return updatedGeneralSettings;
    }

    public <T> SettingValue getUpdatedGeneralSettingForKey(final SettingDefinition<T> setting) {
        // A linear scan of the updated values. If the same name was added several times, for
        // example under different scopes, only the first one added is returned.
        return updatedGeneralSettings.stream().filter(s -> s.getKeyName().equals(setting.getName())).findFirst()
                .orElse(null);
    }

    public Collection<SettingValue> getRemovedGeneralSettings() {
        return removedGeneralSettings;
    }

    public <T> SettingValue getRemovedGeneralSettingForKey(final SettingDefinition<T> settingName) {
        // Same scan as the updated lookup, over the removed values, returning the first match in
        // insertion order or null.
        return removedGeneralSettings.stream().filter(setting -> setting.getKeyName().equals(settingName.getName()))
                .findFirst().orElse(null);
    }

    public static SettingsUpdateNotificationBuilder newBuilder() {
        return new SettingsUpdateNotificationBuilder();
    }

    @Override
    public String toString() {
        return "SettingsUpdateNotification [" +
                "updatedGeneralSettings=" + updatedGeneralSettings +
                ", removedGeneralSettings=" + removedGeneralSettings +
                ']';
    }

    public static class SettingsUpdateNotificationBuilder {
        private final Set<SettingValue> updatedGeneralSettings;
        private final Set<SettingValue> removedGeneralSettings;

        public SettingsUpdateNotificationBuilder() {
            // LinkedHashSet keeps the order of the builder calls and drops a value that
            // SettingValue's equals reports as already added.
            this.updatedGeneralSettings = new LinkedHashSet<>();
            this.removedGeneralSettings = new LinkedHashSet<>();
        }

        public SettingsUpdateNotificationBuilder settingUpdated(final SettingValue setting) {
            this.updatedGeneralSettings.add(setting);
            return this;
        }

        public SettingsUpdateNotificationBuilder settingRemoved(final SettingValue setting) {
            this.removedGeneralSettings.add(setting);
            return this;
        }

        /**
         * The notification shares this builder's sets, so settings added after build also appear
         * in notifications already built.
         */
        public SettingsUpdateNotification build() {
            return new SettingsUpdateNotification(this);
        }
    }
}
