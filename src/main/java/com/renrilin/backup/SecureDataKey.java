package com.renrilin.backup;

import com.renrilin.archive.key.IEncryptedArchiveKey;

import java.io.Serializable;

/** The stored form of the data key encrypted with the private password. */
public class SecureDataKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IEncryptedArchiveKey key;

    private SecureDataKey(IEncryptedArchiveKey key) {
        this.key = key;
    }

    public static SecureDataKey fromEncryptedArchiveKey(IEncryptedArchiveKey key) {
        return key == null ? null : new SecureDataKey(key);
    }

    public static IEncryptedArchiveKey toEncryptedArchiveKey(SecureDataKey stored) {
        return stored == null ? null : stored.key;
    }
}
