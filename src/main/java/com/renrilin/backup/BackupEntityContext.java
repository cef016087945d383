package com.renrilin.backup;

import com.renrilin.backup.identity.IBackupIdentity;

/** What a backup entity is made from: its source, its target and the manager it reports to. */
public class BackupEntityContext {

    private final IBackupIdentity source;
    private final IBackupIdentity target;
    private final BackupManager backupManager;

    public BackupEntityContext(IBackupIdentity source, IBackupIdentity target, BackupManager backupManager) {
        this.source = source;
        this.target = target;
        this.backupManager = backupManager;
    }

    public IBackupIdentity getSource() {
        return source;
    }

    public IBackupIdentity getTarget() {
        return target;
    }

    public BackupManager getBackupManager() {
        return backupManager;
    }
}
