/*
 * Holds the libudev context that Device, Enumerate and Monitor are built on; the finalizer
 * releases it.
 */
package com.renrilin.jna.linux;

public class LibUdev extends UdevLibrary.udev {
    
    public static LibUdev create() {
        return new LibUdev(UdevLibrary.udev_new());
    }
    
    public LibUdev(UdevLibrary.udev udev) {
        super(udev.getPointer());
    }

    @Override
    protected void finalize() throws Throwable {
        UdevLibrary.udev_unref(this);
        super.finalize();
    }
}
