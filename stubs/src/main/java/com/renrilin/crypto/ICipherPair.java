// Stand-in for the vendor's crypto library, written from its callers: encrypts and decrypts with one archive key.
package com.renrilin.crypto;

public interface ICipherPair {

    byte[] encrypt(byte[] data) throws CryptoException;

    byte[] decrypt(byte[] data) throws CryptoException;
}
