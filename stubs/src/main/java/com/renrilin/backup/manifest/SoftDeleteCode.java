// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

/** Why an archive folder was set aside rather than deleted; the name is the suffix it gets. */
public enum SoftDeleteCode {
    OLDKEY
}
