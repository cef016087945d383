package com.renrilin.engine.v3.messages;

import com.renrilin.crypto.MD5Value;

/**
 * Names a block by its checksum and length, for a file version that refers to it.
 */
public class TransportBlockInfo {

    private final MD5Value checksum;
    private final int length;

    public TransportBlockInfo(MD5Value checksum, int length) {
        this.checksum = checksum;
        this.length = length;
    }

    public MD5Value getChecksum() {
        return checksum;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "TransportBlockInfo[" + checksum + "/" + length + "]";
    }
}
