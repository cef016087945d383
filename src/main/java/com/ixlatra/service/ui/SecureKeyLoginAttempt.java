/*
 * Checks a password against an encrypted data key. login builds a V1 password-based key encryptor
 * from the crypto fallback and the password, then tries to unlock the locked key, and keeps the
 * result so getDataKey can return it later.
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

/**
 * A {@link LoginAttemptMonitor.ILoginAttempt} to verify that a user has access to the data key by providing the password
 * used to encrypt it.
 */
public class SecureKeyLoginAttempt implements LoginAttemptMonitor.ILoginAttempt {
    private final ICode42CryptoFallback cryptoFallback;
    private final IEncryptedArchiveKey lockedKey;
    private final String password;
    /**
     * Set only by login. It stays null before the first call and after a failed attempt, and each
     * call to login replaces it.
     */
    private IArchiveKey key;

    public SecureKeyLoginAttempt(final ICode42CryptoFallback cryptoFallback, final IEncryptedArchiveKey lockedKey,
            final String password) {
        this.cryptoFallback = cryptoFallback;
        this.lockedKey = lockedKey;
        this.password = password;
    }

    @Override
    public boolean login() {
        // test to see if this password unlocks the secure data key
        final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        final IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, password);
        // A null result here is how a wrong password shows up; no other check is made.
        key = lockedKey.getArchiveKey(encryptor);
        // Success depends only on whether a key came back, so the monitor sees a boolean and never
        // the key itself.
        return key != null;
    }

    /**
     * Returns null until a login call has succeeded.
     */
    public IArchiveKey getDataKey() {
        return key;
    }
}
