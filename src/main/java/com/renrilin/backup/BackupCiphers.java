package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The ciphers of an archive, keyed by its data key. AES-256 uses GCM with a random 12-byte IV
 * written before the cipher text; the key is the SHA-256 of the raw data key.
 */
public class BackupCiphers {

    /** The ciphers a path or block may be encrypted with; the code is what the archive stores. */
    public enum CipherCode {
        NONE((byte) 0),
        AES_256((byte) 3);

        private final byte code;

        CipherCode(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }

        public static CipherCode fromCode(byte code) {
            for (CipherCode c : values()) {
                if (c.code == code) {
                    return c;
                }
            }
            throw new IllegalArgumentException("Unknown cipher code " + code);
        }
    }

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final IArchiveKey dataKey;
    private final SecureRandom random = new SecureRandom();

    public BackupCiphers(IArchiveKey dataKey) {
        this.dataKey = dataKey;
    }

    /** The cipher code of newly written data. */
    public static CipherCode getCipherCodeEnterprise() {
        return CipherCode.AES_256;
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    public ICipherPair getCipherPair(CipherCode cipherCode) {
        return new ICipherPair() {
            @Override
            public byte[] encrypt(byte[] data) throws CryptoException {
                return BackupCiphers.this.encrypt(cipherCode, data);
            }

            @Override
            public byte[] decrypt(byte[] data) throws CryptoException {
                return BackupCiphers.this.decrypt(cipherCode, data);
            }
        };
    }

    public byte[] encrypt(CipherCode cipherCode, byte[] data) throws CryptoException {
        if (cipherCode == CipherCode.NONE) {
            return data.clone();
        }
        try {
            final byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            final byte[] encrypted = cipher.doFinal(data);
            return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Unable to encrypt", e);
        }
    }

    public byte[] decrypt(CipherCode cipherCode, byte[] data) throws CryptoException {
        if (cipherCode == CipherCode.NONE) {
            return data.clone();
        }
        if (data.length < IV_LENGTH) {
            throw new CryptoException("Encrypted data too short", null);
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Unable to decrypt", e);
        }
    }

    private SecretKeySpec key() throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(dataKey.getRawKey()), "AES");
    }
}
