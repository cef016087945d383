// Stand-in for the vendor's crypto library, written from its callers: a 16-byte MD5 digest value.
package com.renrilin.crypto;

import com.renrilin.hash.IDigestValue;
import com.google.common.io.BaseEncoding;

import java.io.Serializable;
import java.util.Arrays;

public class MD5Value implements IDigestValue, Serializable, Comparable<MD5Value> {

    private static final long serialVersionUID = 1L;

    public static final byte[] NULL = new byte[16];

    private final byte[] value;

    public MD5Value(byte[] value) {
        this.value = value.clone();
    }

    public static MD5Value newMD5Value(byte[] value) {
        return new MD5Value(value);
    }

    public static MD5Value fromDigestValue(IDigestValue digestValue) {
        return digestValue == null ? null : new MD5Value(digestValue.getBytes());
    }

    public static IDigestValue toDigestValue(MD5Value value) {
        return value;
    }

    /**
     * The stored bytes; callers must not change them.
     */
    public byte[] array() {
        return value;
    }

    public byte[] getArray() {
        return value.clone();
    }

    @Override
    public byte[] getBytes() {
        return value.clone();
    }

    /**
     * The hex text, as history and logs show a digest.
     */
    public String getEncoded() {
        return asHex();
    }

    public String asHex() {
        return BaseEncoding.base16().lowerCase().encode(value);
    }

    /**
     * Orders digests by their bytes, read as unsigned; 0 exactly when they are equal.
     */
    @Override
    public int compareTo(MD5Value other) {
        return Arrays.compareUnsigned(value, other.value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MD5Value other && Arrays.equals(value, other.value);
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
