package com.ixlatra.common;

import java.io.Serializable;

/**
 * What the authority allows when this device authorizes: the salt its passwords are hashed with
 * and whether a deferred password may register.
 */
public class AuthorizeRules implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] salt;
    private final boolean deferredAllowed;

    public AuthorizeRules(byte[] salt, boolean deferredAllowed) {
        this.salt = salt;
        this.deferredAllowed = deferredAllowed;
    }

    public byte[] getSalt() {
        return salt;
    }

    public boolean isDeferredAllowed() {
        return deferredAllowed;
    }

    @Override
    public String toString() {
        return "AuthorizeRules[salt=" + (salt != null) + ", deferredAllowed=" + deferredAllowed + "]";
    }
}
