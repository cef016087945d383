// Stand-in for the vendor's archive key library, written from its callers: makes archive keys.
package com.renrilin.archive.key;

public interface IArchiveKeyFactory {

    /**
     * A new random key.
     */
    IArchiveKey createWithoutMetadata();

    IArchiveKey createWithoutMetadata(byte[] rawKey);

    /**
     * A key derived from a passphrase; the same passphrase gives the same key.
     */
    IArchiveKey createCustomKey(String passphrase);
}
