/*
 * Keeps the local settings store in step with the authority and answers setting lookups from it. A
 * lookup loads every stored value for a key, resolves them across scopes with SettingsResolver,
 * and parses the winner through the setting definition, falling back to its default. Authority
 * data arrives in two ways. A full get-all reply can clear stale scope groups and rewrites the
 * store with new dates. A pushed update stores only the changed values. Both paths compare against
 * storage inside a transaction and post a SettingsUpdateNotification on the event bus only after
 * that transaction is closed.
 */
package com.renrilin.service.settings;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.LangUtils;
import com.lorbetec.service.settings.SettingValue;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;

public class SettingsManager implements SettingsMessageHandler, ISettingsManager {
    private static final Logger log = LoggerFactory.getLogger(SettingsManager.class);

    private final SettingsStorage settingsStorage;
    private final SettingsResolver valueResolver;
    private final AuthoritySettingsProxy authProxy;
    private final EventBus eventBus;

    public SettingsManager(SettingsStorage settingsStorage, SettingsResolver valueResolver,
                           AuthoritySettingsProxy authoritySettingsProxy, EventBus eventBus) {
        this.settingsStorage = settingsStorage;
        this.valueResolver = valueResolver;
        this.authProxy = authoritySettingsProxy;
        this.eventBus = eventBus;
    }

    @Override
    public <T> T getGeneralSetting(SettingDefinition<T> setting) {
        SettingValue value = getResolvedSetting(setting.getName(), null);

        if (value != null && value.isValid()) {
            return getSettingValue(setting, value);
        }
        return setting.getDefaultValue();
    }

    @Override
    public <T> T getBackupSetSetting(SettingDefinition<T> setting, long backupSetId) {
        SettingValue value = getResolvedSetting(setting.getName(), backupSetId);

        if (value != null && value.isValid()) {
            return getSettingValue(setting, value);
        }
        return setting.getDefaultValue();
    }

    private <T> T getSettingValue(SettingDefinition<T> setting, SettingValue value) {
        // Only IllegalArgumentException from parsing is caught and logged with the raw value. Any
        // other exception propagates to the caller.
        try {
            return setting.getValue(value.getValue());
        } catch (IllegalArgumentException e) {
            T defaultValue = setting.getDefaultValue();
            log.warn("Setting {}: invalid value={}, substituting with defaultValue={}", e, setting.getName(), value.getValue(), defaultValue);
            return defaultValue;
        }
    }

    /**
     * Returns the proposed settings that differ from storage, skipping unlocked ones
     * whose stored value at the same scope has not been saved.
     */
    private List<SettingValue> getChangedSettings(Collection<SettingValue> proposedChanges) {
        List<SettingValue> changed = new ArrayList<>();
        // Null or empty input returns an empty list without opening a transaction.
        if (!LangUtils.hasElements(proposedChanges)) {
            return changed;
        }
        // When called from processSettingsFromServer or onSettingsUpdate, this transaction begins
        // inside the caller's one.
        try (var ignored = settingsStorage.beginTransaction()) {
            for (SettingValue proposed : proposedChanges) {
                // The comparison is against the stored value at the same scope, looked up with a
                // null backup set id whatever the proposal's backup set is.
                SettingValue current = getSettingAtScopeLevel(proposed.getKeyName(), proposed.getScope());
                // For example, an unlocked ORG proposal "x" against an unsaved stored ORG value
                // "y" is skipped and the local value stays. A locked proposal would be reported as
                // changed.
                boolean keepsUnsavedValue = !proposed.isLocked() && current != null && !current.isSaved();
                if (!keepsUnsavedValue && hasSettingValueChanged(current, proposed)) {
                    changed.add(proposed);
                }
            }
        }
        return changed;
    }

    private void sendSettingsUpdateNotification(Collection<SettingValue> changed, Collection<SettingValue> removed) {
        // One notification carries both lists, and nothing is posted when both are null or empty.
        boolean send = false;
        SettingsUpdateNotification.SettingsUpdateNotificationBuilder builder = SettingsUpdateNotification.newBuilder();
        if (LangUtils.hasElements(changed)) {
            send = true;
            // Resolution reads storage after the write, so the notification carries the value that
            // now wins, which may sit at a different scope than the changed one.
            for (SettingValue setting : changed) {
                // Notify with the value resolved across all scopes
                SettingValue resolvedValue = getResolvedSetting(setting.getKeyName(), setting.getBackupSetId());
                if (resolvedValue != null && resolvedValue.isValid()) {
                    builder.settingUpdated(resolvedValue);
                } else {
                    // No valid resolved value left, so report the setting as removed
                    builder.settingRemoved(setting);
                }
            }
        }
        if (LangUtils.hasElements(removed)) {
            send = true;
            // Removed entries are reported as they were before the rewrite.
            for (SettingValue setting : removed) {
                builder.settingRemoved(setting);
            }
        }
        if (send) {
            SettingsUpdateNotification notification = builder.build();
            log.debug("Settings have changed, sending notification. {}", notification);

            // Subscribers run according to the EventBus instance supplied; a plain Guava EventBus
            // calls them on this thread.
            eventBus.post(notification);
        }
    }

    private boolean hasSettingValueChanged(SettingValue existing, SettingValue proposed) {
        // A null on either side counts as a change unless both are null. Otherwise only a
        // difference in value or lock flag counts; scope and saved state are ignored.
        if (existing == null || proposed == null) {
            return existing != proposed;
        } else {
            return (!Objects.equals(existing.getValue(), proposed.getValue())
                || existing.isLocked() != proposed.isLocked());
        }
    }

    private SettingValue getResolvedSetting(String key, Long backupSetId) {
        try (var ignored = settingsStorage.beginTransaction()) {
            Collection<SettingValue> values = settingsStorage.get(key, backupSetId);
            // This returns null when storage holds nothing for the key. The resolver can also
            // return null when no value is valid at the four resolved scopes.
            if (!LangUtils.hasElements(values)) {
                return null;
            }
            return valueResolver.resolveValue(new ScopedSetting(key, values));
        }
    }

    private SettingValue getSettingAtScopeLevel(String key, SettingScope scope) {
        // Returns the first stored value at exactly this scope, or null. It opens no transaction
        // of its own, so callers provide one.
        return settingsStorage.get(key, null).stream().filter(it -> it.getScope() == scope).findFirst().orElse(null);
    }

    /**
     * Applies a full get-all reply. It computes changes against current storage, clears saved
     * values in groups the authority reports as not up to date, merges the message values back in,
     * rewrites storage with the new group dates, and then announces changes and vanished entries.
     */
    protected void processSettingsFromServer(
        List<SettingValue> messageSettings, ScopeGroupState orgSettingState, ScopeGroupState deviceSettingState) {
        Objects.requireNonNull(messageSettings);
        Objects.requireNonNull(orgSettingState);
        Objects.requireNonNull(deviceSettingState);

        Set<SettingValue> previousSettings;
        Collection<SettingValue> changed;
        Set<SettingValue> updatedSettings;
        log.debug("SettingsMessageHandler: processSettingsFromServer");
        log.debug("Received SettingsGetResponse, message settings {}, orgState={} deviceState={}",
            messageSettings, orgSettingState, deviceSettingState);

        try (var ignored = settingsStorage.beginTransaction()) {
            // The snapshot is taken before any clearing so that removals can be found afterwards.
            previousSettings = new HashSet<>(settingsStorage.getAll());
            // This is computed before clearing, so a value that clearSaved drops and the reply
            // resends unchanged is not reported as changed.
            changed = getChangedSettings(messageSettings);

            Set<SettingScope> scopesToClear = new HashSet<>();
            // For a stale group, its scopes are passed to clearSaved, and the message contents
            // then stand in for what was cleared.
            if (!orgSettingState.upToDate) {
                scopesToClear.addAll(orgSettingState.includedScopes);
            }
            if (!deviceSettingState.upToDate) {
                scopesToClear.addAll(deviceSettingState.includedScopes);
            }
            if (!scopesToClear.isEmpty()) {
                settingsStorage.clearSaved(scopesToClear);
            }

            // remaining stored settings plus the message settings
            updatedSettings = new HashSet<>(settingsStorage.getAll());
            // HashSet.addAll keeps an existing equal element, so locked updates are removed first
            // to make the message instance win. An unlocked update equal to a stored entry leaves
            // the stored instance in place.
            for (SettingValue update : messageSettings) {
                if (update.isLocked()) {
                    // drop the equal local entry so the locked value from the message replaces it
                    updatedSettings.remove(update);
                }
            }
            updatedSettings.addAll(messageSettings);

            // Overwrite local storage with the processed settings
            settingsStorage.setAll(
                updatedSettings,
                orgSettingState.settingsDate,
                deviceSettingState.settingsDate);
        }

        // Sets.difference is a view, and neither set changes afterwards. For example, stored {A,B}
        // and updated {A,C} give removed {B}.
        Set<SettingValue> removed = Sets.difference(previousSettings, updatedSettings);

        if (LangUtils.hasElements(changed) || LangUtils.hasElements(removed)) {
            sendSettingsUpdateNotification(changed, removed);
        }
    }

    /**
     * Lets the thrown SettingsNotAvailableException leave a method whose interface declares no
     * exceptions.
     */
    @SneakyThrows
    @Override
    public void retrieveSettingsFromAuthority() {
        SettingsMessages.SettingsGetAllResponse msg = authProxy.requestSettings();
        // A null reply from the proxy means settings are unavailable, and storage is left
        // untouched.
        if (msg == null) {
            throw new SettingsNotAvailableException("Unable to retrieve settings");
        }
        // Both states are required because they decide the stale-group clearing. Without either
        // one, nothing is stored.
        if (!msg.hasOrgState()) {
            throw new DebugRuntimeException("Did not update settings from authority, because org state is missing.");
        }
        if (!msg.hasDeviceState()) {
            throw new DebugRuntimeException("Did not update settings from authority, because device state is missing.");
        }

        // Full replies are never treated as deletions, so each message setting keeps its value.
        List<SettingValue> settings = SettingValueAdapter.fromProto(msg.getSettingsList(), false);
        // Dates arrive as epoch milliseconds and are stored as the group last-update dates that
        // AuthoritySettingsProxy sends on the next request.
        ScopeGroupState orgSettingsState = ScopeGroupState.createOrgScopeGroupState(new Date(msg.getOrgState().getLastDate()), msg.getOrgState().getUpToDate());
        ScopeGroupState deviceSettingsState = ScopeGroupState.createDeviceScopeGroupState(new Date(msg.getDeviceState().getLastDate()), msg.getDeviceState().getUpToDate());
        processSettingsFromServer(settings, orgSettingsState, deviceSettingsState);
    }

    @Override
    public void onSettingsUpdate(List<SettingValue> messageSettings) {
        log.debug("SettingsMessageHandler: onSettingsUpdate");

        Collection<SettingValue> changed;
        try (var ignored = settingsStorage.beginTransaction()) {
            changed = getChangedSettings(messageSettings);
            settingsStorage.setAll(changed);
        }

        if (LangUtils.hasElements(changed)) {
            sendSettingsUpdateNotification(changed, null);
        }
    }
}
