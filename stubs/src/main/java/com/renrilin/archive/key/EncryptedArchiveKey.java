// Stand-in for the vendor's archive key library, written from its callers: an archive key sealed by an ArchiveKeyEncryptor.
package com.renrilin.archive.key;

import com.renrilin.hash.IDigestValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Optional;

final class EncryptedArchiveKey implements IEncryptedArchiveKey, Serializable {

    private static final long serialVersionUID = 1L;

    private final ArchiveKeyEncryptionType type;
    private final String recoveryQuestion;
    /**
     * Salt, IV and AES-GCM ciphertext, as ArchiveKeyEncryptor writes them.
     */
    private final byte[] sealed;

    EncryptedArchiveKey(ArchiveKeyEncryptionType type, String recoveryQuestion, byte[] sealed) {
        this.type = type;
        this.recoveryQuestion = recoveryQuestion;
        this.sealed = sealed.clone();
    }

    ArchiveKeyEncryptionType getType() {
        return type;
    }

    byte[] getSealed() {
        return sealed.clone();
    }

    @Override
    public IArchiveKey getArchiveKey(IArchiveKeyEncryptor encryptor) {
        return ((ArchiveKeyEncryptor) encryptor).decrypt(sealed);
    }

    @Override
    public IDigestValue getHash() {
        return ArchiveKey.md5(sealed);
    }

    @Override
    public Optional<String> getRecoveryQuestion() {
        return Optional.ofNullable(recoveryQuestion);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EncryptedArchiveKey other && type == other.type && Arrays.equals(sealed, other.sealed);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(sealed);
    }

    @Override
    public String toString() {
        return "EncryptedArchiveKey[type=" + type + ", hash=" + getHash() + "]";
    }
}
