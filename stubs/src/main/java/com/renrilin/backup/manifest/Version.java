// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.io.Serializable;

/** A version of a file: when it was backed up, its last-modified time, length, checksum and type. */
public class Version implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The checksum of a version that records the file's deletion. */
    public static final MD5Value DELETED = new MD5Value(new byte[16]);

    private final long versionTimestamp;
    private long sourceLastModified;
    private final long sourceLength;
    private final MD5Value sourceChecksum;
    private final byte fileType;

    public Version(long versionTimestamp, long sourceLastModified, long sourceLength, MD5Value sourceChecksum, byte fileType) {
        this.versionTimestamp = versionTimestamp;
        this.sourceLastModified = sourceLastModified;
        this.sourceLength = sourceLength;
        this.sourceChecksum = sourceChecksum;
        this.fileType = fileType;
    }

    public long getSourceLastModified() {
        return sourceLastModified;
    }

    public void setSourceLastModified(long sourceLastModified) {
        this.sourceLastModified = sourceLastModified;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public MD5Value getSourceChecksum() {
        return sourceChecksum;
    }

    public byte getFileType() {
        return fileType;
    }

    public boolean isDeleted() {
        return DELETED.equals(sourceChecksum);
    }

    @Override
    public String toString() {
        return "Version[timestamp=" + versionTimestamp + ", lastModified=" + sourceLastModified + ", length=" + sourceLength
                + ", checksum=" + sourceChecksum + ", type=" + fileType + "]";
    }
}
