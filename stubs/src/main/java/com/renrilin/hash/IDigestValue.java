// Stand-in for the vendor's hash library, written from its callers: a digest value such as a key checksum.
package com.renrilin.hash;

public interface IDigestValue {

    byte[] getBytes();

    /** The digest as text, as logs and history show it. */
    String getEncoded();
}
