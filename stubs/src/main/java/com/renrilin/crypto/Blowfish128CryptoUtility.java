// Stand-in for the vendor's crypto library, written from its callers: Blowfish with a 128-bit key, as the old model files use.
package com.renrilin.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Blowfish128CryptoUtility {

    private static final int KEY_BYTES = 16;

    private Blowfish128CryptoUtility() {
    }

    /**
     * Uses the first 16 bytes of the key.
     */
    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, KEY_BYTES), "Blowfish"));
        return cipher.doFinal(data);
    }
}
