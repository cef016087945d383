package com.renrilin.backup;

/** Gives the V1 client behind a wrapper, or null. */
public interface IBackupClientV1Provider {

    BackupClientV1 getBackupClientV1();
}
