/*
 * Serializable holder of the key material for one source, identified by its GUID. Setters convert
 * the library's key and digest interfaces into DataKey, SecureDataKey and MD5Value forms for
 * storage, and getters convert them back on each call. Equality, hashing and toString use the
 * source GUID alone.
 */
package com.ixlatra.service.backup;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.IDigestValue;

import java.io.Serializable;

public class SecurityKeyInfo implements Serializable {

    private static final long serialVersionUID = -8446244294531260433L;

    /**
     * Boxed, but set from a primitive long in the constructor, so it is never null and equals,
     * hashCode and toString can call it directly.
     */
    private final Long sourceGuid;

    private SecurityKeyType securityKeyType;
    private DataKey dataKey;
    private SecureDataKey secureDataKey;
    private MD5Value dataKeyChecksum;
    private DataKey identityDataKey;

    public SecurityKeyInfo(long id) {
        this.sourceGuid = id;
    }

    public final long getSourceGuid() {
        return this.sourceGuid;
    }

    @Override
	public boolean equals(Object obj) {
        // Two instances with the same GUID are equal even when their keys differ.
        if (obj instanceof SecurityKeyInfo) {
            SecurityKeyInfo other = (SecurityKeyInfo)obj;
            return this.sourceGuid.equals(other.sourceGuid);
        } else {
            return false;
        }
    }

    @Override
	public int hashCode() {
        return sourceGuid.hashCode();
    }

    public void setDataKey(IArchiveKey privateKey) {
        // Stored in DataKey form; getDataKey converts back on every call, as do the identity key
        // accessors.
        this.dataKey = DataKey.fromArchiveKey(privateKey);
    }

    public IArchiveKey getDataKey() {
        return DataKey.toArchiveKey(this.dataKey);
    }

    public void setSecureDataKey(IEncryptedArchiveKey lSecureDataKey) {
        this.secureDataKey = SecureDataKey.fromEncryptedArchiveKey(lSecureDataKey);
    }

    public IEncryptedArchiveKey getSecureDataKey() {
        return SecureDataKey.toEncryptedArchiveKey(this.secureDataKey);
    }

    public void setSecurityKeyType(SecurityKeyType securityKeyType) {
        this.securityKeyType = securityKeyType;
    }

    public SecurityKeyType getSecurityKeyType() {
        return this.securityKeyType;
    }

    public void setDataKeyChecksum(IDigestValue dataKeyChecksum) {
        // Checksum is kept as an MD5Value and converted back to IDigestValue by the getter.
        this.dataKeyChecksum = MD5Value.fromDigestValue(dataKeyChecksum);
    }

    public IDigestValue getDataKeyChecksum() {
        return MD5Value.toDigestValue(this.dataKeyChecksum);
    }

    public IArchiveKey getIdentityDataKey() {
        return DataKey.toArchiveKey(this.identityDataKey);
    }

    public void setIdentityDataKey(IArchiveKey identityDataKey) {
        this.identityDataKey = DataKey.fromArchiveKey(identityDataKey);
    }

    @Override
	public String toString() {
        return sourceGuid.toString();
    }

}
