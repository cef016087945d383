// Stand-in for the vendor's crypto library, written from its callers: protects values kept in local storage.
package com.renrilin.crypto;

public interface IProtectData {

    byte[] protect(byte[] data);

    /**
     * Reverses protect; fails when the data was protected with another key.
     */
    byte[] unprotect(byte[] data);
}
