// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CryptoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** File versions whose paths are still encrypted, as they come from a destination. */
public class SecureFileVersionSet {

    private final ArrayList<SecureFileVersion> fileVersions = new ArrayList<>();

    public SecureFileVersionSet() {
    }

    /** The set from the flattened form of {@link #toBytes(boolean)}. */
    public SecureFileVersionSet(Object[] flattened) {
        for (Object bytes : flattened) {
            fileVersions.add((SecureFileVersion) ObjectBytes.fromBytes((byte[]) bytes));
        }
    }

    public synchronized void addAll(Collection<SecureFileVersion> versions) {
        fileVersions.addAll(versions);
    }

    public synchronized List<SecureFileVersion> getFileVersions() {
        return new ArrayList<>(fileVersions);
    }

    /** The versions flattened for a message: each one's bytes, gzipped if asked. */
    public synchronized Object[] toBytes(boolean compress) {
        return fileVersions.stream().map(v -> ObjectBytes.toBytes(v, compress)).toArray();
    }

    /** The versions with their paths decrypted by {@code ciphers}. */
    public synchronized FileVersionSet toFileVersionSet(BackupCiphers ciphers) throws CryptoException {
        final FileVersionSet set = new FileVersionSet();
        for (SecureFileVersion version : fileVersions) {
            set.add(version.decrypt(ciphers));
        }
        return set;
    }
}
