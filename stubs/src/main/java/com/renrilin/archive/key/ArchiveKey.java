// Stand-in for the vendor's archive key library, written from its callers: a V1 archive key, 32 bytes for AES-256.
package com.renrilin.archive.key;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.IDigestValue;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

final class ArchiveKey implements IArchiveKey, Serializable {

    private static final long serialVersionUID = 1L;

    static final int KEY_LENGTH = 32;

    private final byte[] rawKey;
    /**
     * Derived from a passphrase rather than generated.
     */
    private final boolean custom;

    ArchiveKey(byte[] rawKey, boolean custom) {
        this.rawKey = rawKey.clone();
        this.custom = custom;
    }

    boolean isCustom() {
        return custom;
    }

    @Override
    public byte[] getRawKey() {
        return rawKey.clone();
    }

    @Override
    public int getLength() {
        return rawKey.length;
    }

    @Override
    public IDigestValue getHash() {
        return md5(rawKey);
    }

    @Override
    public BackupCiphers getBackupCiphers() {
        return new BackupCiphers(this);
    }

    static MD5Value md5(byte[] bytes) {
        try {
            return new MD5Value(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArchiveKey other && Arrays.equals(rawKey, other.rawKey);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(rawKey);
    }

    /**
     * Shows the hash only, never the key.
     */
    @Override
    public String toString() {
        return "ArchiveKey[hash=" + getHash() + ", custom=" + custom + "]";
    }
}
