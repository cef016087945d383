// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

/**
 * The open manifests of the version 1 archives. That engine is not part of this program, so none
 * is ever open.
 */
public final class ManifestManagerPool {

    private ManifestManagerPool() {
    }

    /** Closes every open manifest. */
    public static void teardown() {
    }
}
