package com.renrilin.backup;

/** Why backup is not ready; the names map to the protocol's codes and the history texts. */
public enum BackupNotReadyCode {
    UNKNOWN,
    NOT_AVAILABLE,
    DISABLED,
    BUSY,
    BATTERY_BLOCKED,
    MANIFEST_MOVED
}
