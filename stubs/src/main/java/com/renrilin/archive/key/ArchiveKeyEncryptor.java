// Stand-in for the vendor's archive key library, written from its callers: seals archive keys with AES-GCM under a PBKDF2 key from a secret.
package com.renrilin.archive.key;

import com.renrilin.crypto.SecureRandomUtil;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class ArchiveKeyEncryptor implements IArchiveKeyEncryptor {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 65536;
    private static final SecureRandom random = SecureRandomUtil.getNewInstance();

    private final ArchiveKeyEncryptionType type;
    private final String recoveryQuestion;
    private final String secret;

    ArchiveKeyEncryptor(ArchiveKeyEncryptionType type, String recoveryQuestion, String secret) {
        this.type = type;
        this.recoveryQuestion = recoveryQuestion;
        this.secret = secret;
    }

    /**
     * The sealed form is salt, IV, then the ciphertext of a custom flag byte and the raw key.
     */
    @Override
    public IEncryptedArchiveKey encrypt(IArchiveKey key) {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] rawKey = key.getRawKey();
        ByteBuffer plain = ByteBuffer.allocate(1 + rawKey.length);
        plain.put((byte) (key instanceof ArchiveKey archiveKey && archiveKey.isCustom() ? 1 : 0)).put(rawKey);
        try {
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(plain.array());
            ByteBuffer sealed = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length);
            sealed.put(salt).put(iv).put(cipherText);
            return new EncryptedArchiveKey(type, recoveryQuestion, sealed.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt archive key", e);
        }
    }

    /**
     * Returns null when the secret is wrong.
     */
    ArchiveKey decrypt(byte[] sealed) {
        byte[] salt = Arrays.copyOfRange(sealed, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(sealed, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(sealed, SALT_LENGTH + IV_LENGTH,
                    sealed.length - SALT_LENGTH - IV_LENGTH);
            return new ArchiveKey(Arrays.copyOfRange(plain, 1, plain.length), plain[0] == 1);
        } catch (AEADBadTagException e) {
            return null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to decrypt archive key", e);
        }
    }

    private Cipher cipher(int mode, byte[] salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, 256);
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
