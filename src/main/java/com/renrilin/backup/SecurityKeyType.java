package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;

/**
 * How the archive data key is protected. The declaration order ranks the types from weakest to
 * strongest; moving to a lower one is a downgrade.
 */
public enum SecurityKeyType {
    /** The authority holds the data key. */
    AccountPassword,
    /** The authority holds the data key only encrypted with the user's private password. */
    PrivatePassword,
    /** Only the user holds the data key. */
    CustomKey;

    public static SecurityKeyType fromString(String value) {
        return valueOf(value.trim());
    }

    /** The type shown by the keys the authority hands out. */
    public static SecurityKeyType fromKeys(IArchiveKey dataKey, IEncryptedArchiveKey secureDataKey) {
        if (secureDataKey != null) {
            return PrivatePassword;
        }
        return dataKey != null ? AccountPassword : CustomKey;
    }
}
