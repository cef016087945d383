// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.event.Event;
import com.renrilin.utils.OsPatternList;

/** The paths selected in a backup set and the user's excludes. */
public class BackupPathsConfig {

    public static final class Events {

        private Events() {
        }

        public static class PathSetModifiedEvent extends Event {
            public PathSetModifiedEvent() {
                super(null);
            }
        }

        public static class UserExcludesModifiedEvent extends Event {
            public UserExcludesModifiedEvent() {
                super(null);
            }
        }
    }

    public final PathSetConfigItem pathSet = new PathSetConfigItem();
    public final ConfigItem<OsPatternList> userExcludes = new ConfigItem<>(new OsPatternList());
    /** When the selection last changed; 1 or less means never. */
    public final ConfigItem<Long> lastModified = new ConfigItem<>(0L);

    public void setLastModifiedToNow() {
        lastModified.setValue(System.currentTimeMillis());
    }
}
