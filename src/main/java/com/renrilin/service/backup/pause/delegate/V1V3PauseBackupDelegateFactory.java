/*
 * Maps an archive type to one of two injected delegate instances. ARCHIVE_V1 returns the V1
 * delegate, ARCHIVE_V3 returns the V3 delegate, and any other type throws
 * UnsupportedOperationException. The same two instances are returned on every call, so all callers
 * share them.
 */
package com.renrilin.service.backup.pause.delegate;

import com.renrilin.backup.identity.ArchiveType;
import com.google.inject.Inject;

public class V1V3PauseBackupDelegateFactory implements IPauseBackupDelegateFactory {
    private final PauseBackupDelegateV1 pauseBackupDelegateV1;
    private final PauseBackupDelegateV3 pauseBackupDelegateV3;

    @Inject
    public V1V3PauseBackupDelegateFactory(PauseBackupDelegateV1 pauseBackupDelegateV1,
                                          PauseBackupDelegateV3 pauseBackupDelegateV3) {
        this.pauseBackupDelegateV1 = pauseBackupDelegateV1;
        this.pauseBackupDelegateV3 = pauseBackupDelegateV3;
    }

    @Override
    public IPauseBackupDelegate create(ArchiveType archiveType) {
        if (archiveType == ArchiveType.ARCHIVE_V1) {
            return pauseBackupDelegateV1;
        } else if (archiveType == ArchiveType.ARCHIVE_V3) {
            return pauseBackupDelegateV3;
        } else {
            // The type name is included in the message so the log shows which type was
            // unsupported.
            throw new UnsupportedOperationException("Cannot pause archive type: " + archiveType.name());
        }
    }
}
