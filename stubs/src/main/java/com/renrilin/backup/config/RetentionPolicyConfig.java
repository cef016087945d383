// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.event.Event;

/** How often a backup set is backed up and which versions and deleted files are kept. */
public class RetentionPolicyConfig {

    public static final class Events {

        private Events() {
        }

        public static class BackupFrequencyModifiedEvent extends Event {
            public BackupFrequencyModifiedEvent() {
                super(null);
            }
        }
    }

    /** Milliseconds between backups of changed files. */
    public final ConfigItem<Long> backupFrequency = new ConfigItem<>(15L * 60 * 1000);
    /** Deleted files are kept forever (keepDeletedMinutes 0), or for keepDeletedMinutes. */
    public final ConfigItem<Boolean> keepDeleted = new ConfigItem<>(true);
    public final ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<>(0);
    /** Minutes between the versions kept, by the age of the versions. */
    public final ConfigItem<Integer> versionLastWeekInterval = new ConfigItem<>(15);
    public final ConfigItem<Integer> versionLastNinetyDaysInterval = new ConfigItem<>(24 * 60);
    public final ConfigItem<Integer> versionLastYearInterval = new ConfigItem<>(7 * 24 * 60);
    public final ConfigItem<Integer> versionPrevYearsInterval = new ConfigItem<>(30 * 24 * 60);
}
