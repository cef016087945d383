/*
 * Keeps setting values in memory, grouped by setting name and backup set id, and calls
 * serviceModel.save() after each change. Each key maps to a set of values that are told apart by
 * key name and scope, so a key holds at most one value per scope. Setting a null value removes the
 * matching entry, and a key whose set becomes empty is dropped. beginTransaction takes the lock
 * and endTransaction releases it, so callers must pair them; the read and write methods themselves
 * do not lock. Organization and device update times are kept alongside and are overwritten only by
 * non-null arguments.
 */
package com.renrilin.service.settings;

import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.keys.PlanUid;
import com.lorbetec.service.settings.SettingValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class SettingsStorageModel extends Model implements SettingsStorage, SettingsTransactionFinalizer {
    private static final long serialVersionUID = 310708778929921568L;
    /**
     * Transient, so a deserialized instance has a null lock until init runs; beginTransaction
     * depends on it.
     */
    private transient Lock lock;
    /**
     * Transient like the lock; every mutating method calls save on it, so it must be restored
     * through init before use.
     */
    private transient ServiceModel serviceModel;

    // setting value can be both locked and not locked
    private final Map<SettingKey, Set<SettingValueInternal>> settingsMap = new ConcurrentHashMap<>();

    // latest update times
    private Date orgUpdateTs;
    private Date deviceUpdateTs;

    public SettingsStorageModel(ServiceModel serviceModel) {
        this.serviceModel = serviceModel;
        this.lock = new ReentrantLock();
    }

    /**
     * Restores both transient fields after deserialization; the constructor does the same for a
     * fresh instance.
     */
    public void init(ServiceModel serviceModel) {
        this.serviceModel = serviceModel;
        this.lock = new ReentrantLock();
    }

    @Override
    public SettingsTransaction beginTransaction() {
        // The lock is reentrant, so one thread may begin nested transactions, but it must call
        // endTransaction once for each of them.
        lock.lock();
        return new SettingsTransaction(this);
    }

    @Override
    public void endTransaction() {
        // ReentrantLock.unlock throws IllegalMonitorStateException if the calling thread does not
        // hold the lock.
        lock.unlock();
    }

    @Override
    public Collection<SettingValue> get(String key, Long backupSetId) {
        // The key uses only the name and the backup set id, because scopeId is always null. A null
        // backupSetId is a key of its own. When the key is absent an empty list is returned rather
        // than null; otherwise there is one new SettingValue per stored scope.
        Set<SettingValueInternal> internal = settingsMap.get(SettingKey.from(key, backupSetId));
        if (internal == null) {
            return Collections.emptyList();
        }
        return internal.stream().map(SettingValueInternal::toSettingValue).collect(Collectors.toList());
    }

    //will contain setting values with both locked and unlocked entries
    @Override
    public Collection<SettingValue> getAll() {
        // Flattens every key's set and converts each entry into a fresh SettingValue, so changing
        // the results never touches the stored entries.
        return settingsMap.values().stream().flatMap(Collection::stream)
                .map(SettingValueInternal::toSettingValue).collect(Collectors.toSet());
    }

    @Override
    public void set(SettingValue setting) {
        setInternal(setting);
        serviceModel.save();
    }

    @Override
    public void setAll(Collection<SettingValue> settings, Date orgLastUpdate, Date deviceLastUpdate) {
        if (settings == null) {
            return;
        }

        // A null date keeps the previous timestamp. For example, passing only deviceLastUpdate
        // changes deviceUpdateTs and leaves orgUpdateTs as it was.
        if (orgLastUpdate != null) {
            this.orgUpdateTs = orgLastUpdate;
        }

        if (deviceLastUpdate != null) {
            this.deviceUpdateTs = deviceLastUpdate;
        }

        setAll(settings);
    }

    @Override
    public void setAll(Collection<SettingValue> settings) {
        if (settings == null) {
            return;
        }

        // Settings are applied in order, so of two entries with the same name, backup set and
        // scope, the later one wins. save runs once, after the whole loop.
        for (final SettingValue setting : settings) {
            setInternal(setting);
        }
        serviceModel.save();
    }

    @Override
    public void clearAll() {
        // Only the settings are removed; the two update timestamps are left as they are.
        settingsMap.clear();
        serviceModel.save();
    }

    @Override
    public void clearSaved() {
        clearSaved(EnumSet.allOf(SettingScope.class));
    }

    @Override
    public void clearSaved(Collection<SettingScope> scopesToClear) {
        // A null or empty scope collection clears nothing and skips the save.
        if (scopesToClear == null || scopesToClear.isEmpty()) {
            return;
        }

        for (Set<SettingValueInternal> valueList : settingsMap.values()) {
            // Iterate over a copy so entries can be removed from the original set.
            Iterable<SettingValueInternal> itr = new HashSet<>(valueList);
            for (SettingValueInternal setting : itr) {
                // Only entries flagged as saved and in one of the given scopes are removed. A key
                // whose set is emptied here stays in the map with an empty set.
                if (setting.isSaved && scopesToClear.contains(setting.scope)) {
                    valueList.remove(setting);
                }
            }
        }
        serviceModel.save();
    }

    @Override
    public void put(Collection<SettingValue> settings, Date orgLastUpdate, Date deviceLastUpdate) {
        // The map is cleared even when settings is null, but in that case nothing is saved and the
        // timestamps are left unchanged.
        settingsMap.clear();
        if (settings != null) {
            setAll(settings, orgLastUpdate, deviceLastUpdate);
        }
    }

    /**
     * Replaces or deletes the single entry for this setting's name, backup set and scope, without
     * saving. Example: the key ("x", 5) holds scope A with value "1". Storing scope A with value
     * "2" replaces that entry. Storing scope A with value null then removes it, leaves the set
     * empty, and drops the key.
     */
    private void setInternal(SettingValue setting) {
        SettingKey key = SettingKey.from(setting);
        Set<SettingValueInternal> values = settingsMap.get(key);
        if (values == null) {
            values = new HashSet<>();
        }
        SettingValueInternal value = SettingValueInternal.from(setting);
        // HashSet.add keeps an existing equal element, so the old entry is removed first. Without
        // this the old value would stay, because equality ignores the value.
        values.remove(value);
        if (value.value != null) {
            values.add(value);
        }
        if (values.isEmpty()) {
            settingsMap.remove(key);
        } else {
            settingsMap.put(key, values);
        }
    }

    @Override
    public Date getOrgLastUpdateDate() {
        return this.orgUpdateTs;
    }

    @Override
    public Date getDeviceLastUpdateDate() {
        return this.deviceUpdateTs;
    }

    /**
     * Equality and hashing cover name, scopeId and backupSetId. The private constructor always
     * sets scopeId to null, so keys differ only by name and backup set id.
     */
    static class SettingKey implements Serializable {
        private static final long serialVersionUID = -8208163867526941935L;
        public final String name;
        public final PlanUid scopeId;
        public final Long backupSetId;

        /**
         * Gives a key with a null backupSetId, which never equals a key that has a numeric id.
         */
        public static SettingKey from(String key) {
            return new SettingKey(key, null);
        }

        public static SettingKey from(String key, Long backupSetId) {
            return new SettingKey(key, backupSetId);
        }

        public static SettingKey from(SettingValue value) {
            return new SettingKey(value.getKeyName(), value.getBackupSetId());
        }

        private SettingKey(String name, Long backupSetId) {
            this.name = name;
            this.scopeId = null;
            this.backupSetId = backupSetId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
            result = prime * result + ((this.scopeId == null) ? 0 : this.scopeId.hashCode());
            result = prime * result + ((this.backupSetId == null) ? 0 : this.backupSetId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SettingKey other = (SettingKey) obj;
            if (this.name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!this.name.equals(other.name)) {
                return false;
            }
            if (this.scopeId == null) {
                if (other.scopeId != null) {
                    return false;
                }
            } else if (!this.scopeId.equals(other.scopeId)) {
                return false;
            }
            if (this.backupSetId == null) {
                if (other.backupSetId != null) {
                    return false;
                }
            } else if (!this.backupSetId.equals(other.backupSetId)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Equality covers only keyName, scopeId (always null) and scope. value, isLocked, backupSetId
     * and isSaved are ignored, which is what lets setInternal replace an entry by scope.
     */
    static class SettingValueInternal implements Serializable {
        private static final long serialVersionUID = -5168870419726200239L;
        final String keyName;
        final String value;
        final SettingScope scope;
        final Boolean isLocked;
        final Long backupSetId;
        final PlanUid scopeId;
        final boolean isSaved;

        static SettingValueInternal from(SettingValue setting) {
            return new SettingValueInternal(setting);
        }

        private SettingValueInternal(SettingValue setting) {
            this.keyName = setting.getKeyName();
            this.value = setting.getValue();
            this.scope = setting.getScope();
            this.isLocked = setting.isLocked();
            this.backupSetId = setting.getBackupSetId();
            this.scopeId = null; // always null
            this.isSaved = setting.isSaved();
        }

        /**
         * Builds a new SettingValue on each call. The saved flag is set afterwards because the
         * constructor does not take it.
         */
        private SettingValue toSettingValue() {
            final SettingValue setting = new SettingValue(keyName, value, scope, isLocked, backupSetId);
            setting.setSaved(isSaved);
            return setting;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.keyName == null) ? 0 : this.keyName.hashCode());
            result = prime * result + ((this.scopeId == null) ? 0 : this.scopeId.hashCode());
            result = prime * result + ((this.scope == null) ? 0 : this.scope.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SettingValueInternal other = (SettingValueInternal) obj;
            if (this.keyName == null) {
                if (other.keyName != null) {
                    return false;
                }
            } else if (!this.keyName.equals(other.keyName)) {
                return false;
            }
            if (this.scopeId == null) {
                if (other.scopeId != null) {
                    return false;
                }
            } else if (!this.scopeId.equals(other.scopeId)) {
                return false;
            }
            // Scope is compared by identity, which works for enum constants and also treats two
            // null scopes as equal.
            if (this.scope != other.scope) {
                return false;
            }
            return true;
        }
    }
}
