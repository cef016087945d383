// Stand-in for the vendor's Windows migration (USMT) library, written from its callers.
package com.renrilin.usmt;

public final class UsmtConstants {

    private UsmtConstants() {
    }

    /**
     * Tags of the migration files the authority hands out; a file with any other tag is a custom one.
     */
    public enum UsmtFileType {
        CONFIG
    }
}
