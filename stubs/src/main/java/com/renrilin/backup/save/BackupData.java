// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.save;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/** One data block of a file version, as sent for backup or received for restore. */
public class BackupData {

    private final long blockNumber;
    private final long sourceLength;
    private final int offset;
    private final MD5Value sourceChecksum;
    private final byte compression;
    private final byte blockType;
    private final MD5Value transportChecksum;
    private final ByteBuffer data;

    public BackupData(long blockNumber, long sourceLength, int offset, MD5Value sourceChecksum, byte compression,
            byte blockType, MD5Value transportChecksum, ByteBuffer data) {
        this.blockNumber = blockNumber;
        this.sourceLength = sourceLength;
        this.offset = offset;
        this.sourceChecksum = sourceChecksum;
        this.compression = compression;
        this.blockType = blockType;
        this.transportChecksum = transportChecksum;
        this.data = data;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public MD5Value getSourceChecksum() {
        return sourceChecksum;
    }

    public byte getBlockType() {
        return blockType;
    }

    public ByteBuffer getData() {
        return data.duplicate();
    }

    @Override
    public String toString() {
        return "BackupData[block=" + blockNumber + ", sourceLength=" + sourceLength + ", offset=" + offset
                + ", compression=" + compression + ", type=" + blockType + ", checksum=" + sourceChecksum
                + ", transportChecksum=" + transportChecksum + "]";
    }
}
