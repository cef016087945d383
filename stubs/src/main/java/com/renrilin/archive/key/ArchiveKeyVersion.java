// Stand-in for the vendor's archive key library, written from its callers: the archive key formats.
package com.renrilin.archive.key;

public enum ArchiveKeyVersion {
    V1
}
