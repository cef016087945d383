// Stand-in for the vendor's archive key library, written from its callers: the key that encrypts an archive's data.
package com.renrilin.archive.key;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.hash.IDigestValue;

public interface IArchiveKey {

    byte[] getRawKey();

    /**
     * Bytes in the raw key; 0 for an empty key.
     */
    int getLength();

    /**
     * MD5 of the raw key, which identifies the key without revealing it.
     */
    IDigestValue getHash();

    BackupCiphers getBackupCiphers();
}
