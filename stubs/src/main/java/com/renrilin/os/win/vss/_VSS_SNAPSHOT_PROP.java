// Stand-in for the vendor's VSS binding: the Windows VSS_SNAPSHOT_PROP structure (vss.h) as a JNA structure, filled in by the native GetSnapshotProperties call.
package com.renrilin.os.win.vss;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Guid;

@Structure.FieldOrder({ "m_SnapshotId", "m_SnapshotSetId", "m_lSnapshotsCount", "m_pwszSnapshotDeviceObject",
        "m_pwszOriginalVolumeName", "m_pwszOriginatingMachine", "m_pwszServiceMachine", "m_pwszExposedName",
        "m_pwszExposedPath", "m_ProviderId", "m_lSnapshotAttributes", "m_tsCreationTimestamp", "m_eStatus" })
public class _VSS_SNAPSHOT_PROP extends Structure {
    public Guid.GUID m_SnapshotId;
    public Guid.GUID m_SnapshotSetId;
    public int m_lSnapshotsCount;
    public Pointer m_pwszSnapshotDeviceObject;
    public Pointer m_pwszOriginalVolumeName;
    public Pointer m_pwszOriginatingMachine;
    public Pointer m_pwszServiceMachine;
    public Pointer m_pwszExposedName;
    public Pointer m_pwszExposedPath;
    public Guid.GUID m_ProviderId;
    public int m_lSnapshotAttributes;
    public long m_tsCreationTimestamp;
    public int m_eStatus;
}
