// Stand-in for the vendor's archive key library, written from its callers: the parts of one archive key format.
package com.renrilin.archive.key;

import com.renrilin.crypto.jce.ICode42CryptoFallback;

public interface IArchiveKeyAbstractFactory {

    IArchiveKeyFactory createArchiveKeyFactory();

    IArchiveKeySerializer createArchiveKeySerializer();

    IEncryptedArchiveKeySerializer createEncryptedArchiveKeySerializer();

    IArchiveKeyValidator createKeyValidator();

    IArchiveKeyEncryptor createPasswordBasedArchiveKeyEncryptor(ICode42CryptoFallback cryptoFallback, String password);

    IArchiveKeyEncryptor createRecoveryBasedArchiveKeyEncryptor(ICode42CryptoFallback cryptoFallback, String question,
            String answer);
}
