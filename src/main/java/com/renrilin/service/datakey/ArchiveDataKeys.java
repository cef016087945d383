/*
 * Fields are final and set once, either directly or from a login response. In the login case, the
 * key type is derived from the data key and secure data key. The single-argument constructor
 * leaves all three keys null. equals and hashCode cover all four fields, and toString prints key
 * hashes instead of the keys.
 */
package com.renrilin.service.datakey;

import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;

/**
 * An atomic unit of key data: the data key, the secure data key and the secure data key QA,
 * together with the security key type.
 */
public class ArchiveDataKeys {

    /**
     * Null when no plain data key is held, which is what dataKeyExists tests.
     */
    private final IArchiveKey dataKey;

    private final IEncryptedArchiveKey secureDataKey;

    private final IEncryptedArchiveKey secureDataKeyQA;

    private final SecurityKeyType securityKeyType;

    /**
     * Create keys holding only the security key type provided.
     * @param securityKeyType
     */
    public ArchiveDataKeys(final SecurityKeyType securityKeyType) {
        // Delegates with null keys, so dataKeyExists returns false for such an instance.
        this(securityKeyType, null, null, null);
    }

    /**
     * This is the full blown DataKey. We need all the parts.
     * @param securityKeyType
     * @param dataKey
     * @param secureDataKey
     * @param secureDataKeyQA
     */
    public ArchiveDataKeys(final SecurityKeyType securityKeyType, final IArchiveKey dataKey, final IEncryptedArchiveKey secureDataKey,
        final IEncryptedArchiveKey secureDataKeyQA) {
        this.securityKeyType = securityKeyType;
        this.dataKey = dataKey;
        this.secureDataKey = secureDataKey;
        this.secureDataKeyQA = secureDataKeyQA;
    }

    /**
     * Create new ArchiveDataKeys object from data in the login response.
     *
     * @param msg
     */
    public static ArchiveDataKeys fromLoginResponse(final CPCLoginResponseMessage msg) {
        final IArchiveKey dataKey = msg.getDataKey();
        final IEncryptedArchiveKey secureDataKey = msg.getSecureDataKey();
        final IEncryptedArchiveKey secureDataKeyQA = msg.getSecureDataKeyQA();
        // The type depends only on the data key and secure data key; the QA key plays no part.
        final SecurityKeyType securityKeyType = SecurityKeyType.fromKeys(dataKey, secureDataKey);

        return new ArchiveDataKeys(securityKeyType, dataKey, secureDataKey, secureDataKeyQA);
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    public IEncryptedArchiveKey getSecureDataKey() {
        return secureDataKey;
    }

    public IEncryptedArchiveKey getSecureDataKeyQA() {
        return secureDataKeyQA;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public boolean dataKeyExists() {
        return dataKey != null;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // The prefix uses this class's own hashCode, so equal instances print the same prefix.
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("securityKeyType=").append(securityKeyType);
        // Each key is shown by its getHash result, never its contents; a missing key prints as
        // null.
        buffer.append(", dataKey-checksum=").append((dataKey == null) ? null : dataKey.getHash());
        buffer.append(", secureDataKey-checksum=").append((secureDataKey == null) ? null : secureDataKey.getHash());
        buffer.append(", secureDataKeyQA-checksum=").append((secureDataKeyQA == null) ? null : secureDataKeyQA.getHash());
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard 31-multiplier hash where a null field contributes 0, consistent with the null
        // handling in equals.
        result = prime * result + ((dataKey == null) ? 0 : dataKey.hashCode());
        result = prime * result + ((secureDataKey == null) ? 0 : secureDataKey.hashCode());
        result = prime * result + ((secureDataKeyQA == null) ? 0 : secureDataKeyQA.hashCode());
        result = prime * result + ((securityKeyType == null) ? 0 : securityKeyType.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match is required, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ArchiveDataKeys other = (ArchiveDataKeys) obj;
        if (dataKey == null) {
            if (other.dataKey != null) {
                return false;
            }
        } else if (!dataKey.equals(other.dataKey)) {
            return false;
        }
        if (secureDataKey == null) {
            if (other.secureDataKey != null) {
                return false;
            }
        } else if (!secureDataKey.equals(other.secureDataKey)) {
            return false;
        }
        if (secureDataKeyQA == null) {
            if (other.secureDataKeyQA != null) {
                return false;
            }
        } else if (!secureDataKeyQA.equals(other.secureDataKeyQA)) {
            return false;
        }
        // The type is compared by reference, matching the field's use of its own hashCode above.
        return securityKeyType == other.securityKeyType;
    }

}
