// Stand-in for the vendor's VSS library, written from its callers: a set of snapshots of the fixed drives, taken at one moment.
package com.renrilin.os.win.vss;

import java.io.File;
import java.util.Set;

public interface IVolumeShadowSet {

    /**
     * Takes the snapshots of the given drives ("C:\" ...); false when that failed.
     */
    boolean open(Set<String> drives);

    void close();

    /**
     * When the snapshots were taken, in milliseconds.
     */
    long getTimestamp();

    /**
     * The file as the snapshot holds it; null when its drive has no snapshot.
     */
    VolumeShadowFile getVolumeShadowFile(File realFile);
}
