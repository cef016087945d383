// Stand-in for the vendor's crypto library, written from its callers: a public key in its X.509 encoding.
package com.renrilin.crypto;

import java.io.Serializable;
import java.security.PublicKey;
import java.util.Arrays;

public class X509PublicKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] encoded;

    public X509PublicKey(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    public X509PublicKey(PublicKey publicKey) {
        this(publicKey.getEncoded());
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof X509PublicKey other && Arrays.equals(encoded, other.encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }
}
