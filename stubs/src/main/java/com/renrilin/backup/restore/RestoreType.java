// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

/** Who runs a restore: this client pulling files from a destination. */
public enum RestoreType {
    CLIENT
}
