// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/** A file of an archive whose path is still encrypted. */
public class SecureBackupFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FileId fileId;
    private final FileId parentFileId;
    private final byte fileType;
    private final BackupCiphers.CipherCode pathCipherCode;
    private final byte[] encryptedPath;
    private PlanUid planUid;

    public SecureBackupFile(FileId fileId, FileId parentFileId, byte fileType, BackupCiphers.CipherCode pathCipherCode,
            byte[] encryptedPath) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
        this.pathCipherCode = pathCipherCode;
        this.encryptedPath = encryptedPath;
    }

    public void setPlanUid(PlanUid planUid) {
        this.planUid = planUid;
    }

    FileId getFileId() {
        return fileId;
    }

    boolean isSymlink() {
        return FileType.fromByte(fileType).isSymlink();
    }

    /** The file with its path decrypted. */
    BackupFile decrypt(BackupCiphers ciphers) throws CryptoException {
        final String path = new String(ciphers.decrypt(pathCipherCode, encryptedPath), StandardCharsets.UTF_8);
        return new BackupFile(fileId, parentFileId, fileType, path);
    }

    @Override
    public String toString() {
        return "SecureBackupFile[" + fileId + ", parent=" + parentFileId + ", type=" + fileType + ", plan=" + planUid + "]";
    }
}
