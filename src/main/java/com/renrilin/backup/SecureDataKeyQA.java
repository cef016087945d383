package com.renrilin.backup;

import com.renrilin.archive.key.IEncryptedArchiveKey;

import java.io.Serializable;

/** The stored form of the data key encrypted with the password-reset answers. */
public class SecureDataKeyQA implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IEncryptedArchiveKey key;

    private SecureDataKeyQA(IEncryptedArchiveKey key) {
        this.key = key;
    }

    public static SecureDataKeyQA fromEncryptedArchiveKey(IEncryptedArchiveKey key) {
        return key == null ? null : new SecureDataKeyQA(key);
    }

    public static IEncryptedArchiveKey toEncryptedArchiveKey(SecureDataKeyQA stored) {
        return stored == null ? null : stored.key;
    }
}
