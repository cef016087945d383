// Stand-in for the vendor's archive library, written from its callers: the key order of the virtual-table databases.
package com.renrilin.archive.jna;

import java.util.Arrays;

import org.iq80.leveldb.DBComparator;

/**
 * Orders keys by unsigned bytes, as the virtual tables lay out their prefixes and bounds. The name
 * is stored in the database, so one created with it opens only with it.
 */
public final class ArchiveComparator implements DBComparator {

    private static final ArchiveComparator V2_VIRTUAL_TABLE = new ArchiveComparator("archive.V2VirtualTableComparator");

    private final String name;

    private ArchiveComparator(String name) {
        this.name = name;
    }

    public static ArchiveComparator getV2VirtualTableComparator() {
        return V2_VIRTUAL_TABLE;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public int compare(byte[] a, byte[] b) {
        return Arrays.compareUnsigned(a, b);
    }

    @Override
    public byte[] findShortestSeparator(byte[] start, byte[] limit) {
        return start;
    }

    @Override
    public byte[] findShortSuccessor(byte[] key) {
        return key;
    }
}
