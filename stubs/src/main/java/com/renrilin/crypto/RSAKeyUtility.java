// Stand-in for the vendor's crypto library, written from its callers: RSA key pairs and their encodings (X.509 public, PKCS#8 private, as bytes or Base64).
package com.renrilin.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class RSAKeyUtility {

    private RSAKeyUtility() {
    }

    public static KeyPair generateKeyPair(int keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize, SecureRandomUtil.getNewInstance());
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static PublicKey getPublicKey(byte[] encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static PublicKey getPublicKey(String base64) throws GeneralSecurityException {
        return getPublicKey(decode(base64));
    }

    public static PrivateKey getPrivateKey(byte[] encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public static PrivateKey getPrivateKey(String base64) throws GeneralSecurityException {
        return getPrivateKey(decode(base64));
    }

    /**
     * Throws IllegalArgumentException for text that is not an RSA public key.
     */
    public static X509PublicKey getX509PublicKey(String base64) {
        try {
            return new X509PublicKey(getPublicKey(base64));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not an RSA public key", e);
        }
    }

    private static byte[] decode(String base64) throws GeneralSecurityException {
        try {
            return Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not Base64", e);
        }
    }
}
