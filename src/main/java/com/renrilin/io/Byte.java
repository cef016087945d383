package com.renrilin.io;

/**
 * Byte counts as people read them.
 */
public final class Byte {

    private Byte() {
    }

    /**
     * Decimal units step by 1000 (kB, MB), binary ones by 1024 (KiB, MiB).
     */
    public enum Type {
        Decimal, Binary
    }
}
