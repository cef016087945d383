/*
 * Typed JNA handle holding the native address of a filter processor, used in place of a raw
 * Pointer.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class C42FilterProcessor
    extends PointerType {

    public C42FilterProcessor(Pointer address) {
        super(address);
    }

    public C42FilterProcessor() {
        super();
    }
}
