// Stand-in for the vendor's archive key library, written from its callers: locks archive keys with a secret.
package com.renrilin.archive.key;

public interface IArchiveKeyEncryptor {

    IEncryptedArchiveKey encrypt(IArchiveKey key);
}
