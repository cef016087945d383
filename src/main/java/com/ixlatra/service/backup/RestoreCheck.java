package com.ixlatra.service.backup;

import com.renrilin.watcher.ISystemCheck;

/**
 * Runs the restore queue now and then, so queued jobs start once they become available.
 */
public class RestoreCheck implements ISystemCheck {

    private static final long DELAY = 60000;

    private final BackupController backup;

    public RestoreCheck(BackupController backup) {
        this.backup = backup;
    }

    @Override
    public long getDelay() {
        return DELAY;
    }

    @Override
    public boolean performCheck() {
        backup.queueRestore();
        return true;
    }
}
