// Stand-in for the vendor's archive key library, written from its callers: an archive key locked with a password or a recovery answer.
package com.renrilin.archive.key;

import com.renrilin.hash.IDigestValue;

import java.util.Optional;

public interface IEncryptedArchiveKey {

    /**
     * Returns null when the encryptor's password or answer does not unlock this key.
     */
    IArchiveKey getArchiveKey(IArchiveKeyEncryptor encryptor);

    IDigestValue getHash();

    /**
     * The question of a recovery-based key; empty for a password-based one.
     */
    Optional<String> getRecoveryQuestion();
}
