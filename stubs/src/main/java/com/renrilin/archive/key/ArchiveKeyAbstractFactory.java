// Stand-in for the vendor's archive key library, written from its callers: the V1 archive key format.
package com.renrilin.archive.key;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.crypto.jce.ICode42CryptoFallback;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public final class ArchiveKeyAbstractFactory implements IArchiveKeyAbstractFactory, IArchiveKeyFactory {

    private static final ArchiveKeyAbstractFactory V1 = new ArchiveKeyAbstractFactory();
    private static final ArchiveKeySerializer SERIALIZER = new ArchiveKeySerializer();

    private ArchiveKeyAbstractFactory() {
    }

    public static IArchiveKeyAbstractFactory getFactory(ArchiveKeyVersion version) {
        return V1;
    }

    @Override
    public IArchiveKeyFactory createArchiveKeyFactory() {
        return this;
    }

    @Override
    public IArchiveKeySerializer createArchiveKeySerializer() {
        return SERIALIZER;
    }

    @Override
    public IEncryptedArchiveKeySerializer createEncryptedArchiveKeySerializer() {
        return SERIALIZER;
    }

    @Override
    public IArchiveKeyValidator createKeyValidator() {
        return SERIALIZER;
    }

    /**
     * AES-GCM and PBKDF2 are FIPS algorithms, so no non-FIPS fallback is needed.
     */
    @Override
    public IArchiveKeyEncryptor createPasswordBasedArchiveKeyEncryptor(ICode42CryptoFallback cryptoFallback,
            String password) {
        return new ArchiveKeyEncryptor(ArchiveKeyEncryptionType.PASSWORD_BASED, null, password);
    }

    @Override
    public IArchiveKeyEncryptor createRecoveryBasedArchiveKeyEncryptor(ICode42CryptoFallback cryptoFallback,
            String question, String answer) {
        return new ArchiveKeyEncryptor(ArchiveKeyEncryptionType.RECOVERY_BASED, question, answer);
    }

    @Override
    public IArchiveKey createWithoutMetadata() {
        byte[] rawKey = new byte[ArchiveKey.KEY_LENGTH];
        SecureRandomUtil.nextBytes(rawKey);
        return new ArchiveKey(rawKey, false);
    }

    @Override
    public IArchiveKey createWithoutMetadata(byte[] rawKey) {
        return new ArchiveKey(rawKey, false);
    }

    /**
     * The key is the SHA-256 of the passphrase.
     */
    @Override
    public IArchiveKey createCustomKey(String passphrase) {
        try {
            byte[] rawKey = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
            return new ArchiveKey(rawKey, true);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
