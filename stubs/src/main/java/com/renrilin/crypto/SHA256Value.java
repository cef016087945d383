// Stand-in for the vendor's crypto library, written from its callers: a 32-byte SHA-256 digest value.
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SHA256Value extends ByteArray {

    private static final long serialVersionUID = 1L;

    /**
     * All bits set: marks the checksum of a deleted file.
     */
    public static final SHA256Value DELETED = new SHA256Value(filled((byte) 0xFF));

    public SHA256Value(byte[] value) {
        super(value.clone());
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

    @Override
    public byte[] getArray() {
        return array().clone();
    }
}
