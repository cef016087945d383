// Stand-in for the vendor's language utilities, written from its callers: booleans in compact log text.
package com.renrilin.lang;

public class Bool {

    /** 'T' for true, 'F' for false. */
    public static char toChar(final boolean value) {
        return value ? 'T' : 'F';
    }
}
