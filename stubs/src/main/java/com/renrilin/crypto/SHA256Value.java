// Stand-in for the vendor's crypto library, written from its callers: a 32-byte SHA-256 digest value.
package com.renrilin.crypto;

import com.google.common.io.BaseEncoding;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SHA256Value implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All bits set: marks the checksum of a deleted file.
     */
    public static final SHA256Value DELETED = new SHA256Value(filled((byte) 0xFF));

    private final byte[] value;

    public SHA256Value(byte[] value) {
        this.value = value.clone();
    }

    public static SHA256Value newSha256Value(byte[] value) {
        return new SHA256Value(value);
    }

    /**
     * All zero: no checksum known.
     */
    public static SHA256Value createNull() {
        return new SHA256Value(filled((byte) 0));
    }

    public static SHA256Value generateChecksum(byte[] data) {
        try {
            return new SHA256Value(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] filled(byte fill) {
        byte[] bytes = new byte[32];
        Arrays.fill(bytes, fill);
        return bytes;
    }

    public byte[] getArray() {
        return value.clone();
    }

    public String asHex() {
        return BaseEncoding.base16().lowerCase().encode(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SHA256Value other && Arrays.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return asHex();
    }
}
