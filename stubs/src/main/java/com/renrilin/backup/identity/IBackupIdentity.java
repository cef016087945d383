// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.identity;

/** A computer as one end of a backup. */
public interface IBackupIdentity {

    long getGuid();

    /** The authority's own storage server. */
    boolean isCpc();
}
