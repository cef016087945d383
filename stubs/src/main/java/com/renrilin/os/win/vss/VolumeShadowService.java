// Stand-in for the vendor's VSS library: volume shadow copies need the vendor's native VSS wrapper, which is not available here, so the service reports itself unavailable and makes no snapshots.
package com.renrilin.os.win.vss;

public class VolumeShadowService {

    private static volatile String filename;

    private VolumeShadowService() {
    }

    public static VolumeShadowService getInstance(IVssApi api) {
        return new VolumeShadowService();
    }

    /**
     * Where the ids of snapshots in use are recorded, so that ones left behind can be cleaned up.
     */
    public static void setFilename(String name) {
        filename = name;
    }

    public boolean isAvailable() {
        return false;
    }

    /**
     * Removes snapshots left behind by an earlier run; without VSS there are none.
     */
    public void cleanup() {
    }

    public IVolumeShadowSet createVolumeShadowSet() {
        throw new UnsupportedOperationException("Volume shadow copies are not available; snapshot record " + filename);
    }
}
