// Stand-in for the vendor's VSS binding, written from its callers: the calls of the native VSS wrapper library, as IVssWin32Api maps them.
package com.renrilin.os.win.vss;

import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;

public interface IVssApi {

    boolean isVssAvailable();

    boolean isVolumeSupported(WString volumeName);

    boolean startSnapshotSet(Guid.GUID pSnapshotSetId);

    boolean addToSnapshotSet(WString volume, Guid.GUID pSnapshotId);

    boolean createSnapshots(Guid.GUID pSnapshotSetId);

    boolean getSnapshotProperties(Guid.GUID pSnapshotSetId, _VSS_SNAPSHOT_PROP prop);

    boolean deleteSnapshotSet(Guid.GUID pSnapshotSetId);

    void releaseVssApiWrapperResources();
}
