/*
 * Adapts the capitalised native VSS functions to the lower-camel-case IVssApi methods. Each
 * default method passes its arguments through unchanged and returns the native result, so one JNA
 * proxy of this interface serves both views.
 */
package com.renrilin.os.win;

import com.renrilin.os.win.vss.IVssApi;
import com.renrilin.os.win.vss._VSS_SNAPSHOT_PROP;
import com.sun.jna.Library;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;

public interface IVssWin32Api extends IVssApiCPNative3, IVssApi, Library {

	@Override
	default boolean isVssAvailable() {
		return IsVssAvailable();
	}

	@Override
	default boolean isVolumeSupported(WString volumeName) {
		return IsVolumeSupported(volumeName);
	}

	@Override
	default boolean startSnapshotSet(Guid.GUID pSnapshotSetId) {
		return StartSnapshotSet(pSnapshotSetId);
	}

	@Override
	default boolean addToSnapshotSet(WString volume, Guid.GUID pSnapshotId) {
		return AddToSnapshotSet(volume, pSnapshotId);
	}

	@Override
	default boolean createSnapshots(Guid.GUID pSnapshotSetId) {
		return CreateSnapshots(pSnapshotSetId);
	}

	@Override
	default boolean getSnapshotProperties(Guid.GUID pSnapshotSetId, _VSS_SNAPSHOT_PROP prop) {
		return GetSnapshotProperties(pSnapshotSetId, prop);
	}

	@Override
	default boolean deleteSnapshotSet(Guid.GUID pSnapshotSetId) {
		// The parameter is named for a snapshot set here but for a snapshot in the native
		// declaration; the same GUID is passed straight through.
		return DeleteSnapshotSet(pSnapshotSetId);
	}

	@Override
	default void releaseVssApiWrapperResources() {
		ReleaseVssApiWrapperResources();
	}

}
