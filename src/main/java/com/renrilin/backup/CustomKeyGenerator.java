package com.renrilin.backup;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.setting.BooleanSetting;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Makes a custom archive key for a user: read from a serialized key (a key file the user imports), from a passphrase,
 * or at random.
 * A passphrase is stretched with PBKDF2 salted with the user id; the V2 algorithm stretches harder.
 */
public class CustomKeyGenerator {

    public static final BooleanSetting V2_CUSTOM_KEY_GENERATION_ALGORITHM_ENABLED =
            new BooleanSetting("device_customKey_v2Generation_enabled");

    private static final int KEY_BYTES = 32;
    private static final int V1_ITERATIONS = 1000;
    private static final int V2_ITERATIONS = 210000;

    private final int userId;
    private final boolean v2;

    public CustomKeyGenerator(int userId, boolean v2) {
        this.userId = userId;
        this.v2 = v2;
    }

    public IArchiveKey generateFromKey(String key) {
        return ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createArchiveKeySerializer().deserialize(key);
    }

    public IArchiveKey generateFromPassphrase(String passphrase) {
        final byte[] salt = ("custom-key-" + userId).getBytes(StandardCharsets.UTF_8);
        final PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, v2 ? V2_ITERATIONS : V1_ITERATIONS, KEY_BYTES * 8);
        try {
            final String algorithm = v2 ? "PBKDF2WithHmacSHA512" : "PBKDF2WithHmacSHA256";
            return keyFactory().createWithoutMetadata(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to derive custom key", e);
        } finally {
            spec.clearPassword();
        }
    }

    public IArchiveKey generate() {
        final byte[] bytes = new byte[KEY_BYTES];
        new SecureRandom().nextBytes(bytes);
        return keyFactory().createWithoutMetadata(bytes);
    }

    private static IArchiveKeyFactory keyFactory() {
        return ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createArchiveKeyFactory();
    }
}
