/*
 * Native entry points for Volume Shadow Copy: check availability and volume support, start a
 * snapshot set, add volumes, create snapshots, read properties, delete the set and release wrapper
 * resources.
 */
package com.renrilin.os.win;

import com.renrilin.os.win.vss._VSS_SNAPSHOT_PROP;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;

public interface IVssApiCPNative3 {

	boolean IsVssAvailable();

	boolean IsVolumeSupported(WString volumeName);

	boolean StartSnapshotSet(Guid.GUID pSnapshotSetId);

	boolean AddToSnapshotSet(WString volume, Guid.GUID pSnapshotId);

	boolean CreateSnapshots(Guid.GUID pSnapshotSetId);

	boolean GetSnapshotProperties(Guid.GUID pSnapshotSetId, _VSS_SNAPSHOT_PROP prop);

	boolean DeleteSnapshotSet(Guid.GUID pSnapshotId);

	void ReleaseVssApiWrapperResources();
}
