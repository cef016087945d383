package com.renrilin.backup;

/** Why the backup selector was woken. */
public enum WakeupCode {
    ModelChanged,
    QueueRestore,
    BackupRunWindowChanged,
    BackupReady,
    PauseBackup
}
