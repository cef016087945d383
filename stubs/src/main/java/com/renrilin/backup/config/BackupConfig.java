// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.config;

import com.google.gson.annotations.JsonAdapter;
import com.renrilin.config.ConfigItem;
import com.renrilin.event.Event;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.OsPatternList;

/** The backup engine's section of the service config. */
public class BackupConfig {

    public static final class Events {

        private Events() {
        }

        public static class ManifestPathModifiedEvent extends Event {
            public ManifestPathModifiedEvent() {
                super(null);
            }
        }

        public static class BackupSetsModifiedEvent extends Event {
            public BackupSetsModifiedEvent() {
                super(null);
            }
        }

        public static class SystemExcludesModifiedEvent extends Event {
            public SystemExcludesModifiedEvent() {
                super(null);
            }
        }

        public static class HostSystemExcludesModifiedEvent extends Event {
            public HostSystemExcludesModifiedEvent() {
                super(null);
            }
        }
    }

    /** A pattern list item that takes more patterns; every change replaces the value, so listeners hear of it. */
    @JsonAdapter(ConfigItem.ValueJsonAdapterFactory.class)
    public static class PatternListItem extends ConfigItem<OsPatternList> {

        public PatternListItem() {
            super(new OsPatternList());
        }

        public void addPattern(String pattern) {
            final OsPatternList patterns = copy();
            patterns.addPattern(pattern);
            setValue(patterns);
        }

        public void addPatterns(IPatternList other) {
            final OsPatternList patterns = copy();
            patterns.addPatterns(other);
            setValue(patterns);
        }

        private OsPatternList copy() {
            final OsPatternList current = getValue();
            return current == null ? new OsPatternList() : (OsPatternList) current.clone();
        }
    }

    /** The folder of the archives this computer holds. */
    public final ConfigItem<String> manifestPath = new ConfigItem<>(null);
    /** The folder of the engine's local cache. */
    public final ConfigItem<String> cachePath = new ConfigItem<>(null);
    public final BackupSetsConfigMap backupSets = new BackupSetsConfigMap();
    public final PatternListItem systemExcludes = new PatternListItem();
    public final PatternListItem hostSystemExcludes = new PatternListItem();
    public final ConfigItem<OsPatternList> noCompressionPatterns = new ConfigItem<>(new OsPatternList());
    /** CPU percent the backup may use while the user is away, and while the user is present. */
    public final ConfigItem<Integer> idleThrottleRate = new ConfigItem<>(80);
    public final ConfigItem<Integer> activeThrottleRate = new ConfigItem<>(20);
    /** Milliseconds between archive maintenances, and between block verifications. */
    public final ConfigItem<Long> maintenanceInterval = new ConfigItem<>(7L * 24 * 60 * 60 * 1000);
    public final ConfigItem<Long> verifyBlocksInterval = new ConfigItem<>(30L * 24 * 60 * 60 * 1000);

    public BackupSetsConfigMap getBackupSetsConfigMap() {
        return backupSets;
    }
}
