// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

import com.renrilin.setting.IntSetting;

/** The order a destination sends the files of a restore in; the setting holds the id. */
public enum FileRestoreOrderStrategy {
    DEPTH_FIRST(0),
    SMALLEST_FIRST(1);

    public static final IntSetting REMOTE_RESTORE_STRATEGY = new IntSetting("device_restore_fileOrderStrategy", DEPTH_FIRST.id);

    private final int id;

    FileRestoreOrderStrategy(int id) {
        this.id = id;
    }

    /** The strategy with this id; depth first when there is none or no such id. */
    public static FileRestoreOrderStrategy fromId(Integer id) {
        for (FileRestoreOrderStrategy strategy : values()) {
            if (id != null && strategy.id == id) {
                return strategy;
            }
        }
        return DEPTH_FIRST;
    }
}
