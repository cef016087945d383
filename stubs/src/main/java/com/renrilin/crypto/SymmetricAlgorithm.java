// Stand-in for the vendor's crypto library, written from its callers: the ciphers the peer layer can use, by their config id.
package com.renrilin.crypto;

public enum SymmetricAlgorithm {
    /**
     * Id 0, the config's default.
     */
    AES_256((byte) 0),
    AES_128((byte) 1);

    private final byte id;

    SymmetricAlgorithm(byte id) {
        this.id = id;
    }

    public static SymmetricAlgorithm fromId(byte id) {
        for (SymmetricAlgorithm value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown symmetric algorithm id " + id);
    }
}
