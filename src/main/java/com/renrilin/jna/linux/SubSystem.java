/*
 * Each constant's name is the subsystem string passed to libudev filters.
 */
package com.renrilin.jna.linux;

public enum SubSystem {
    usb, input, block
}
