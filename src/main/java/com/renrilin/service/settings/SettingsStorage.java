/*
 * Local store for setting values across scopes, with transactions, bulk writes, scoped clearing,
 * and the org and device last-update dates that the authority proxy sends back.
 */
package com.renrilin.service.settings;

import com.lorbetec.service.settings.SettingValue;

import java.util.Collection;
import java.util.Date;

public interface SettingsStorage {

    /**
     * The returned object is closed by try-with-resources. SettingsManager begins transactions
     * inside open ones, so implementations need to allow nesting.
     */
    SettingsTransaction beginTransaction();

    /**
     * SettingsManager passes null here for lookups not tied to a backup set.
     */
    Collection<SettingValue> get(String keyName, Long backupSetId);

    Collection<SettingValue> getAll();

    void set(SettingValue value);

    void setAll(Collection<SettingValue> value);

    void setAll(Collection<SettingValue> value, Date orgLastUpdate, Date deviceLastUpdate);

    void clearAll();

    void clearSaved();

    void clearSaved(Collection<SettingScope> scopes);

    void put(Collection<SettingValue> value, Date orgLastUpdate, Date deviceLastUpdate);

    Date getOrgLastUpdateDate();

    Date getDeviceLastUpdateDate();
}
