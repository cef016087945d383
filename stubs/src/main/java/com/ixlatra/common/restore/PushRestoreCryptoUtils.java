// Stand-in for the vendor's push restore types, written from their callers.
package com.ixlatra.common.restore;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.crypto.jce.ICode42CryptoFallback;

import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * Opens the data key of a pushed restore, which the pushing side encrypts with this device's
 * transport public key (RSA, OAEP with SHA-256).
 */
public final class PushRestoreCryptoUtils {

    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private PushRestoreCryptoUtils() {
    }

    public static IArchiveKey decryptDataKey(ICode42CryptoFallback cryptoFallback, PrivateKey transportPrivateKey, byte[] secureKey)
            throws Exception {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, transportPrivateKey);
        final byte[] rawKey = cipher.doFinal(secureKey);
        return ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createArchiveKeyFactory().createWithoutMetadata(rawKey);
    }
}
