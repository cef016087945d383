package com.renrilin.utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Bytes compared and hashed by content.
 */
public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final byte[] EMPTY_ARRAY = new byte[0];

    private final byte[] bytes;

    public ByteArray(final byte[] bytes) {
        this.bytes = bytes;
    }

    public static boolean startsWith(final byte[] bytes, final byte[] prefix) {
        return bytes.length >= prefix.length && Arrays.equals(bytes, 0, prefix.length, prefix, 0, prefix.length);
    }

    public byte[] array() {
        return bytes;
    }

    public byte[] getArray() {
        return bytes;
    }

    public String asHex() {
        return HexFormat.of().formatHex(bytes);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return asHex();
    }
}
