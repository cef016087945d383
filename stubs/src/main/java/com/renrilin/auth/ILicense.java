// Stand-in for the vendor's auth library, written from its callers: the licence the authority grants.
package com.renrilin.auth;

public interface ILicense {

    /**
     * Whether the licence grants the permission, one of the names in Permissions.
     */
    boolean isAuthorized(String permission);
}
