/*
 * Carries a batch of file versions for a backup query, either as a readable FileVersionSet or only
 * in encrypted byte form. When built from a SecureFileVersionSet, just the bytes are kept, and
 * decrypt must run with the archive key before getFileVersionSet returns anything.
 * setHiddenFileIds depends on that decrypted set being present. batchNextFileId is stored as given
 * and copied along with the rest of the message.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.OsPatternList;
import com.google.common.collect.Sets;

import java.util.Set;

public abstract class ASecureFileVersionsResultMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = -8721604573992870313L;

    private static final Logger log = LoggerFactory.getLogger(ASecureFileVersionsResultMessage.class);

    private FileVersionSet set;
    /**
     * Encrypted form produced by SecureFileVersionSet.toBytes(true); it is null when the message
     * was built from a plain FileVersionSet.
     */
    private Object[] secureSet;
    private FileId batchNextFileId;
    /**
     * Null until setHiddenFileIds runs, and not copied by fromObject.
     */
    private Set<FileId> hiddenFileIds;

    public ASecureFileVersionsResultMessage() {
    }

    public ASecureFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet set, FileId batchNextFileId) {
        super(backupQueryData);
        this.secureSet = set.toBytes(true);
        this.batchNextFileId = batchNextFileId;
    }

    public ASecureFileVersionsResultMessage(BackupQueryData backupQueryData, FileVersionSet set, FileId batchNextFileId) {
        super(backupQueryData);
        this.set = set;
        this.batchNextFileId = batchNextFileId;
    }

    /**
     * Rebuilds the readable set from secureSet using the key's backup ciphers. If set is already
     * present, the call does nothing, so repeated calls and messages built from a plain set are
     * no-ops. If neither form exists, it only logs a warning and set stays null.
     */
    public void decrypt(IArchiveKey key) throws CryptoException {
        if (this.set != null) {
            log.debug("decrypt: already decrypted");
            return;
        }
        if (this.secureSet == null) {
            log.warnWithDebugStack("Attempt to get secure file version set failed.", new IllegalArgumentException("secureSet is null"));
            return;
        }

        SecureFileVersionSet secureFileVersionSet = new SecureFileVersionSet(secureSet);
        this.set = secureFileVersionSet.toFileVersionSet(key.getBackupCiphers());
    }

    public void setFileVersionSet(FileVersionSet set) {
        this.set = set;
    }

    public FileVersionSet getFileVersionSet() {
        return this.set;
    }

    public void setHiddenFileIds(OsPatternList hiddenPatternList) {
        // The hidden set is replaced with an empty one before the null check. Calling this on an
        // undecrypted message therefore clears any earlier result instead of keeping it.
        this.hiddenFileIds = Sets.newHashSet();

        if (this.set == null) {
            log.warn("Message is not decrypted. Cannot set hidden file ids! message={} hiddenPatternList={}", this, hiddenPatternList);
            return;
        }

        for (FileVersion fv : this.set.getFileVersions()) {
            final BackupFile backupFile = fv.getBackupFile();
            final String path = backupFile.getPath().getComparePath();
            // Matching is done on each file's compare path. Only files whose path matches the list
            // have their FileId recorded; the others are just logged at trace level.
            final boolean included = hiddenPatternList.match(path);
            if (included) {
                this.hiddenFileIds.add(backupFile.getFileId());
            }

            log.trace("path={} is {}", path, included ? "hidden" : "not hidden");
        }
    }

    public FileId getBatchNextFileId() {
        return batchNextFileId;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the query data first, then both the encrypted and decrypted forms. A copy of an
        // already decrypted message therefore needs no second decrypt call.
        super.fromObject(o);

        final ASecureFileVersionsResultMessage msg = (ASecureFileVersionsResultMessage) o;
        this.secureSet = msg.secureSet;
        this.set = msg.set;
        this.batchNextFileId = msg.batchNextFileId;
    }

    /**
     * Avoid serializing potentially large secureSet byte array
     */
    @Override
    public String toJson() {
        // The exclusion applies only to JSON output; secureSet is not transient, so Java
        // serialization still writes it.
        return new RestJsonBuilder().excludeFields("secureSet").create().toJson(this);
    }

}
