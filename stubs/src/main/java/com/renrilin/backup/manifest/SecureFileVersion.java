// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;

import java.io.Serializable;

/** A version of a file whose path is still encrypted. */
public class SecureFileVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SecureBackupFile backupFile;
    private final Version version;

    public SecureFileVersion(SecureBackupFile backupFile, Version version) {
        this.backupFile = backupFile;
        this.version = version;
    }

    public FileId getFileId() {
        return backupFile.getFileId();
    }

    public boolean isSymlink() {
        return backupFile.isSymlink();
    }

    FileVersion decrypt(BackupCiphers ciphers) throws CryptoException {
        return new FileVersion(backupFile.decrypt(ciphers), version);
    }

    @Override
    public String toString() {
        return "SecureFileVersion[" + backupFile + ", " + version + "]";
    }
}
