// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.config;

import com.renrilin.backup.RunWindow;
import com.renrilin.backup.identity.BackupSetType;
import com.renrilin.config.ConfigItem;
import com.renrilin.event.Event;
import com.renrilin.keys.BackupSetId;

import java.util.Optional;

/** One backup set: what is backed up, when, how and where to. Set 1 is the default set. */
public class BackupSetConfig {

    public static final class Events {

        private Events() {
        }

        public static class ScanTimeModifiedEvent extends Event {
            public ScanTimeModifiedEvent() {
                super(null);
            }
        }

        public static class BackupRunWindowModifiedEvent extends Event {
            public BackupRunWindowModifiedEvent() {
                super(null);
            }
        }
    }

    static final long DEFAULT_ID = 1L;

    private Long id = DEFAULT_ID;
    private BackupSetType type = BackupSetType.BACKUP;
    private boolean visible = true;
    private boolean removed;
    private boolean locked;

    public final ConfigItem<String> name = new ConfigItem<>(null);
    public final ConfigItem<Integer> priority = new ConfigItem<>(0);
    public final BackupPathsConfig backupPaths = new BackupPathsConfig();
    public final RetentionPolicyConfig retentionPolicy = new RetentionPolicyConfig();
    public final DestinationConfigMap destinations = new DestinationConfigMap();
    public final ConfigItem<RunWindow> backupRunWindow = new ConfigItem<>(new RunWindow());
    /** Milliseconds between full scans; a whole number of days scans daily at scanTime ("HH:mm"). */
    public final ConfigItem<Long> scanInterval = new ConfigItem<>(24L * 60 * 60 * 1000);
    public final ConfigItem<String> scanTime = new ConfigItem<>("03:00");
    public final ConfigItem<Boolean> backupOpenFiles = new ConfigItem<>(true);
    public final ConfigItem<Boolean> watchFiles = new ConfigItem<>(true);
    public final ConfigItem<Boolean> encryptionEnabled = new ConfigItem<>(true);
    public final ConfigItem<String> compression = new ConfigItem<>("AUTOMATIC");
    public final ConfigItem<String> dataDeDuplication = new ConfigItem<>("AUTOMATIC");
    /** Files larger than these many bytes are not de-duplicated (over a WAN, and at all); 0 for no limit. */
    public final ConfigItem<Long> dataDeDupAutoMaxFileSizeForWan = new ConfigItem<>(0L);
    public final ConfigItem<Long> dataDeDupAutoMaxFileSize = new ConfigItem<>(0L);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Optional<BackupSetId> getBackupSetId() {
        return Optional.ofNullable(id).map(BackupSetId::of);
    }

    public BackupSetType getType() {
        return type;
    }

    public String getName() {
        return name.getValue();
    }

    public void setName(String name) {
        this.name.setValue(name);
    }

    public void setPriority(int priority) {
        this.priority.setValue(priority);
    }

    public boolean isDefault() {
        return id != null && id == DEFAULT_ID;
    }

    /** Hidden sets (e.g. under legal hold) are not shown or changed by the user. */
    public boolean isVisible() {
        return visible;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDestination(long guid) {
        return destinations.contains(guid);
    }

    @Override
    public String toString() {
        return "BackupSetConfig[id=" + id + ", name=" + getName() + ", type=" + type + ", destinations=" + destinations.keySet() + "]";
    }
}
