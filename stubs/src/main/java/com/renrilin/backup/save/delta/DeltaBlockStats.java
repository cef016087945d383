// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.save.delta;

import java.io.Serializable;

/** Counts of the blocks a backup found unchanged (delta) and the blocks it had to send. */
public class DeltaBlockStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private long numDeltaBlocks;
    private long numNewBlocks;

    public String toOutputString() {
        return "deltaBlocks=" + numDeltaBlocks + ", newBlocks=" + numNewBlocks;
    }
}
