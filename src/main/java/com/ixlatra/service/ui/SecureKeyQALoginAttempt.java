/*
 * Checks a recovery answer against an encrypted data key. login builds a V1 recovery-based
 * encryptor from the caller's answer, tries to unlock the locked key, and stores the outcome for
 * getDataKey.
 */
package com.ixlatra.service.ui;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyEncryptor;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.security.LoginAttemptMonitor;

public class SecureKeyQALoginAttempt implements LoginAttemptMonitor.ILoginAttempt {
    private final ICode42CryptoFallback cryptoFallback;
    private final IEncryptedArchiveKey lockedKey;
    private final String answer;
    /**
     * Null until a login succeeds; every login call overwrites it, including failed ones.
     */
    private IArchiveKey key;

    public SecureKeyQALoginAttempt(ICode42CryptoFallback cryptoFallback, final IEncryptedArchiveKey lockedKey, final String answer) {
        this.cryptoFallback = cryptoFallback;
        this.lockedKey = lockedKey;
        this.answer = answer;
    }

    @Override
    public boolean login() {
        // test to see if this recovery answer unlocks the secure data key
        final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        // Only the answer comes from the caller; the question argument is always the same fixed
        // literal.
        final IArchiveKeyEncryptor encryptor = factory.createRecoveryBasedArchiveKeyEncryptor(cryptoFallback, "question", answer);
        key = lockedKey.getArchiveKey(encryptor);
        // A null key from getArchiveKey counts as a wrong answer.
        return key != null;
    }

    public IArchiveKey getDataKey() {
        return key;
    }
}
