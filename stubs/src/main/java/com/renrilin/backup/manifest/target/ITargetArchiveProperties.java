// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest.target;

import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.manifest.IBackupArchiveProperties;
import com.renrilin.hash.IDigestValue;

import java.util.Set;

/** The properties of an archive this computer holds for a source (its cp.properties). */
public interface ITargetArchiveProperties extends IBackupArchiveProperties {

    Set<Object> keySet();

    String getProperty(String key);

    boolean isEmpty();

    /** The guid of the source the archive belongs to; 0 when unknown. */
    long getGuid();

    /** The archive folder. */
    String getLocation();

    void setSize(long size);

    SecurityKeyType getSecurityKeyType();

    IDigestValue getDataKeyChecksum();

    IEncryptedArchiveKey getSecureDataKey();
}
