/*
 * Supplies a BackupClientV3 through a single no-argument getter.
 */
package com.renrilin.engine.v3;

public interface IBackupClientV3Provider {
    BackupClientV3 getBackupClientV3();
}
