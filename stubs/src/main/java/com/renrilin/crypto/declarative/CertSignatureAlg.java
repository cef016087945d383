// Stand-in for the vendor's crypto library, written from its callers: certificate signature algorithms.
package com.renrilin.crypto.declarative;

public enum CertSignatureAlg {
    RSA_SHA256("SHA256withRSA", new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b});

    private final String jcaName;
    private final byte[] oid;

    CertSignatureAlg(String jcaName, byte[] oid) {
        this.jcaName = jcaName;
        this.oid = oid;
    }

    String getJcaName() {
        return jcaName;
    }

    /**
     * The DER content of the algorithm's object identifier.
     */
    byte[] getOid() {
        return oid.clone();
    }
}
