// Stand-in for the vendor's archive key library, written from its callers: encrypted archive keys as text.
package com.renrilin.archive.key;

public interface IEncryptedArchiveKeySerializer {

    String serialize(IEncryptedArchiveKey key);

    IEncryptedArchiveKey deserialize(ArchiveKeyEncryptionType type, String serializedKey);
}
