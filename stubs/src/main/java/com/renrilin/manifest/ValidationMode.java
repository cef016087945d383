// Stand-in for the vendor's installation manifest library, written from its callers.
package com.renrilin.manifest;

/** What an installation validation checks: the jars only. */
public enum ValidationMode {
    JARS_ONLY
}
