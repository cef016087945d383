// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.event.query;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.crypto.CryptoException;

/**
 * Results of a file version search, encrypted with the archive key that comes along. The results
 * come in one batch, so {@code done} is always true.
 */
public class SearchFileVersionsEvent extends ABackupQueryEvent {

    private final SecureFileVersionSet secureFileVersionSet;
    private final IArchiveKey archiveKey;

    public SearchFileVersionsEvent(IBackupEntity backupEntity, BackupQueryData backupQueryData, SecureFileVersionSet secureFileVersionSet,
            boolean done, IArchiveKey archiveKey) {
        super(backupEntity, backupQueryData);
        this.secureFileVersionSet = secureFileVersionSet;
        this.archiveKey = archiveKey;
    }

    /** The results decrypted; empty, with the query marked SEVERE, when they can't be. */
    public FileVersionSet getFileVersionSet() {
        try {
            return secureFileVersionSet.toFileVersionSet(archiveKey.getBackupCiphers());
        } catch (CryptoException e) {
            getBackupQueryData().setErrorCode(BackupQueryErrorCode.SEVERE);
            return new FileVersionSet();
        }
    }
}
