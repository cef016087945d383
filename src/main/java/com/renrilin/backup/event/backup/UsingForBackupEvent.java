package com.renrilin.backup.event.backup;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/** A target started or stopped being used for backup. */
public class UsingForBackupEvent extends ABackupEntityEvent {

    private final boolean using;

    public UsingForBackupEvent(IBackupEntity backupEntity, boolean using) {
        super(backupEntity);
        this.using = using;
    }

    public boolean isUsing() {
        return using;
    }
}
