// Stand-in for the vendor's crypto library, written from its callers: a distinguished name such as "C=US, O=Example, CN=Name".
package com.renrilin.crypto.declarative;

import javax.security.auth.x500.X500Principal;

public final class X500Name {

    private final X500Principal principal;

    public X500Name(String distinguishedName) {
        this.principal = new X500Principal(distinguishedName);
    }

    byte[] getEncoded() {
        return principal.getEncoded();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof X500Name other && principal.equals(other.principal);
    }

    @Override
    public int hashCode() {
        return principal.hashCode();
    }

    @Override
    public String toString() {
        return principal.getName();
    }
}
