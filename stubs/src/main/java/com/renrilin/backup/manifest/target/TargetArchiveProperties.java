// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest.target;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyEncryptionType;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.hash.IDigestValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Properties;

/**
 * The cp.properties of an archive: guid, location, size, security key type, data key checksum
 * (hex) and the secure data key (serialized).
 */
public class TargetArchiveProperties extends Properties implements ITargetArchiveProperties {

    private static final long serialVersionUID = 1L;

    static final String GUID = "guid";
    static final String LOCATION = "location";
    static final String SIZE = "size";
    static final String SECURITY_KEY_TYPE = "securityKeyType";
    static final String DATA_KEY_CHECKSUM = "dataKeyChecksum";
    static final String SECURE_DATA_KEY = "secureDataKey";

    /** Reads the properties file of an archive; the location is the folder it is in. */
    public TargetArchiveProperties(File archivePropertiesFile) throws IOException {
        try (InputStream in = Files.newInputStream(archivePropertiesFile.toPath())) {
            load(in);
        }
        if (getProperty(LOCATION) == null) {
            setProperty(LOCATION, archivePropertiesFile.getAbsoluteFile().getParent());
        }
    }

    TargetArchiveProperties(Properties properties) {
        putAll(properties);
    }

    @Override
    public long getGuid() {
        try {
            return Long.parseLong(getProperty(GUID, "0").trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public String getLocation() {
        return getProperty(LOCATION);
    }

    @Override
    public void setSize(long size) {
        setProperty(SIZE, Long.toString(size));
    }

    @Override
    public SecurityKeyType getSecurityKeyType() {
        final String type = getProperty(SECURITY_KEY_TYPE);
        return type == null ? SecurityKeyType.AccountPassword : SecurityKeyType.fromString(type);
    }

    @Override
    public IDigestValue getDataKeyChecksum() {
        final String encoded = getProperty(DATA_KEY_CHECKSUM);
        if (encoded == null) {
            return null;
        }
        final byte[] bytes = HexFormat.of().parseHex(encoded.trim());
        return new IDigestValue() {
            @Override
            public byte[] getBytes() {
                return bytes.clone();
            }

            @Override
            public String getEncoded() {
                return encoded.trim();
            }
        };
    }

    @Override
    public IEncryptedArchiveKey getSecureDataKey() {
        final String key = getProperty(SECURE_DATA_KEY);
        return key == null ? null : ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createEncryptedArchiveKeySerializer()
                .deserialize(ArchiveKeyEncryptionType.PASSWORD_BASED, key);
    }
}
