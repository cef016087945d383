// Stand-in for the vendor's licence type, written from its callers: grants only the permissions it was built with.
package com.ixlatra.common.license;

import com.renrilin.auth.ILicense;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * The licence the authority grants this device: the set of permissions it allows. A new licence
 * allows nothing.
 */
public class CPLicense implements ILicense, Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> permissions = new TreeSet<>();

    public CPLicense() {
    }

    public CPLicense(Collection<String> permissions) {
        this.permissions.addAll(permissions);
    }

    @Override
    public boolean isAuthorized(String permission) {
        return permission != null && permissions.contains(permission);
    }

    @Override
    public String toString() {
        return "CPLicense" + permissions;
    }
}
