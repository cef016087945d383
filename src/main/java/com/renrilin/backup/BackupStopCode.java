package com.renrilin.backup;

/** Why a backup stopped; the names map to the protocol's codes and the history texts. */
public enum BackupStopCode {
    NONE,
    NORMAL,
    DISCONNECT,
    CLOSED,
    NOT_USING,
    PAUSED,
    BATTERY,
    STALLED;

    /** The backup ran to the end, nothing stopped it early. */
    public boolean isComplete() {
        return this == NONE;
    }
}
