// Plain stand-in for the version 1 archive engine, which is not part of this program: it makes no clients and
// reports version 1 archives as not available.
package com.renrilin.backup;

import com.renrilin.backup.input.IShadowFileProvider;

/** Makes version 1 archive clients; that engine is not available here. */
public class BackupClientV1Factory implements IBackupClientFactory {

    @Override
    public IBackupClient create(BackupEntityContext context, boolean isUsingForBackup, IShadowFileProvider shadowFileProvider) {
        throw new UnsupportedOperationException("Version 1 archives are not available; source=" + context.getSource().getGuid()
                + ", target=" + context.getTarget().getGuid());
    }
}
