// Stand-in for the vendor's transport library, written from its callers: the kinds of file the engine backs up, stored as a byte and mapped to the protocol enums by name.
package com.renrilin.transport;

import com.renrilin.protos.shared.authority.PlanAdministrationStructure;

public enum FileType {
    UNKNOWN, FILE, DIR, SYMLINK,
    /** a macOS resource fork */
    MAC_RSRC,
    /** a Windows named data stream */
    WIN_NDS,
    /** a placeholder for a file kept elsewhere (SAN, cloud) */
    OFFLINE,
    /** a device, pipe or socket: not backed up */
    SPECIAL;

    public static FileType fromByte(byte b) {
        FileType[] all = values();
        return b >= 0 && b < all.length ? all[b] : UNKNOWN;
    }

    public static byte toByte(FileType type) {
        return (byte) type.ordinal();
    }

    public static FileType fromProto(PlanAdministrationStructure.FileType type) {
        return valueOf(type.name());
    }

    public boolean isFile() {
        return this == FILE;
    }

    public boolean isDirectory() {
        return this == DIR;
    }

    public boolean isSymlink() {
        return this == SYMLINK;
    }

    public boolean isResourceFile() {
        return this == MAC_RSRC || this == WIN_NDS;
    }

    public boolean isOfflineFile() {
        return this == OFFLINE;
    }

    public boolean isSpecialFile() {
        return this == SPECIAL;
    }
}
