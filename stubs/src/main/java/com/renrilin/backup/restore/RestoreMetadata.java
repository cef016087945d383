// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

import com.renrilin.crypto.MD5Value;

/** The metadata block of a file being restored (owner, permissions, attributes), as it came. */
public class RestoreMetadata {

    private final long blockNumber;
    private final byte[] blockData;
    private final MD5Value sourceChecksum;
    private final byte blockType;

    public RestoreMetadata(long blockNumber, byte[] blockData, MD5Value sourceChecksum, byte blockType) {
        this.blockNumber = blockNumber;
        this.blockData = blockData;
        this.sourceChecksum = sourceChecksum;
        this.blockType = blockType;
    }

    @Override
    public String toString() {
        return "RestoreMetadata[block=" + blockNumber + ", length=" + (blockData == null ? 0 : blockData.length) + ", checksum="
                + sourceChecksum + ", type=" + blockType + "]";
    }
}
