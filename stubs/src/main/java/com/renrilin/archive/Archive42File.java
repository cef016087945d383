// Stand-in for the vendor's archive library, written from its callers: the detail levels of a database dump.
package com.renrilin.archive;

public final class Archive42File {

    public enum DumpLevel {
        STANDARD
    }

    private Archive42File() {
    }
}
