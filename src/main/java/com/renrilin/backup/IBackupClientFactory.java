package com.renrilin.backup;

import com.renrilin.backup.input.IShadowFileProvider;

/** Makes the backup client of a source and target. */
public interface IBackupClientFactory {

    IBackupClient create(BackupEntityContext context, boolean isUsingForBackup, IShadowFileProvider shadowFileProvider);
}
