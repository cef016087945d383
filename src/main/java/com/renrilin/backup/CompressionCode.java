package com.renrilin.backup;

/** How a block's data is compressed. */
public enum CompressionCode {
    NO_COMPRESSION((byte) 0);

    private final byte byteCode;

    CompressionCode(byte byteCode) {
        this.byteCode = byteCode;
    }

    public byte getByteCode() {
        return byteCode;
    }
}
