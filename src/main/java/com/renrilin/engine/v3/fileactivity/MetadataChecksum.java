/*
 * Tracks a file's metadata checksum and reports whether the file's current metadata differs from
 * the stored value. The constructor stores the known checksum and marks it stale. The first update
 * that gets both metadata blocks from the metadata services takes an MD5 of each and sets
 * isChanged. It then replaces the stored value with the compare-bytes checksum and clears the
 * stale flag. updateAndGetSourceBytes and updateAndGetIsChanged both go through update, so
 * whichever runs first does the work and later calls reuse the cached result.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.crypto.MD5Value;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.util.MD5DigestPool;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class MetadataChecksum {

    private ByteString checksum;
    /**
     * True until an update gets both metadata blocks; while it is true, every update reads the
     * file's metadata again.
     */
    private boolean isStale;
    private boolean isChanged;
    private final IMetadataServices metadataServices;

    public boolean isChanged() {
        return isChanged;
    }

    public MetadataChecksum(final ByteString checksum) {
        this(checksum, MetadataServices.getInstance());
    }

    public MetadataChecksum(final ByteString checksum, IMetadataServices metadataServices) {
        this.checksum = Objects.requireNonNull(checksum);
        this.metadataServices = metadataServices;
        this.isChanged = false;
        this.isStale = true;
    }

    public ByteString getChecksum() {
        return checksum;
    }

    /**
     * Once isStale is false this returns at once, even when given a different file, so checksum
     * and isChanged stay as the first successful computation left them.
     */
    void update(final File sourceFile) throws IOException {

        // Avoid processing the metadata until it's being used.
        if (this.isStale) {
            byte[] fileMetadataBlock = metadataServices.getMetadataCompareBytes(sourceFile);
            byte[] legacyFileMetadataBlock = metadataServices.getMetadataBytes(sourceFile);
            ByteString updatedChecksum;
            ByteString legacyUpdatedChecksum;
            // If either block is null, both checksums become ByteString.EMPTY and isStale stays
            // true, so the next update reads the metadata again.
            if (fileMetadataBlock != null && legacyFileMetadataBlock != null) {
                MD5Value checksumMd5 = MD5DigestPool.generateChecksum(fileMetadataBlock);
                MD5Value legacyChecksumMd5 = MD5DigestPool.generateChecksum(legacyFileMetadataBlock);
                updatedChecksum = ByteString.copyFrom(checksumMd5.array());
                legacyUpdatedChecksum = ByteString.copyFrom(legacyChecksumMd5.array());
                this.isStale = false;
            }
            else {
                // allow a null metadata block to be represented by an empty byte sequence
                updatedChecksum = ByteString.EMPTY;
                legacyUpdatedChecksum = ByteString.EMPTY;
            }
            // The file counts as changed only when the stored checksum matches neither the new
            // compare checksum nor the legacy one, so a value saved in the legacy form is not
            // reported as a change. For example, if the stored value equals the legacy MD5,
            // isChanged is false and the stored value then switches to the compare-form MD5.
            this.isChanged = !this.checksum.equals(updatedChecksum) && !this.checksum.equals(legacyUpdatedChecksum);
            this.checksum = updatedChecksum;
        }
    }

    public ByteString updateAndGetSourceBytes(final File sourceFile) throws IOException {
        update(sourceFile);
        return this.checksum;
    }

    public boolean updateAndGetIsChanged(final File sourceFile) throws IOException {
        update(sourceFile);
        return this.isChanged;
    }

    protected boolean isStale() {
        return this.isStale;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MetadataChecksum [checksum=");
        builder.append(checksum);
        builder.append(", stale=");
        builder.append(isStale);
        builder.append(", changed=");
        builder.append(isChanged);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Hash and equality cover the mutable checksum, isChanged and isStale, so both can change
     * after an update; 1231 and 1237 are the values Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((checksum == null) ? 0 : checksum.hashCode());
        result = prime * result + (isChanged ? 1231 : 1237);
        result = prime * result + (isStale ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MetadataChecksum other = (MetadataChecksum)obj;
        if (checksum == null) {
            if (other.checksum != null) {
                return false;
            }
        } else if (!checksum.equals(other.checksum)) {
            return false;
        }
        if (isChanged != other.isChanged) {
            return false;
        }
        if (isStale != other.isStale) {
            return false;
        }
        return true;
    }

}
