/*
 * Lists existing udev devices. Create an enumerator on a context, add subsystem filters, call
 * scanDevices, then walk the results from getListEntry.
 */
package com.renrilin.jna.linux;

import java.util.Objects;

public class Enumerate extends UdevLibrary.udev_enumerate {

    public static Enumerate create(LibUdev udev) {
        Objects.requireNonNull(udev, "Udev JNA bridge not initialized properly - null");
        
        return new Enumerate(UdevLibrary.udev_enumerate_new(udev));
    }

    public Enumerate(UdevLibrary.udev_enumerate enumerate) {
        super(enumerate.getPointer());
    }

    /**
     * Returns libudev's status code, which is negative on failure.
     */
    public int addMatchSubSystem(SubSystem subSystem) {
        return UdevLibrary.udev_enumerate_add_match_subsystem(this, subSystem.toString());
    }

    public int scanDevices() {
        return UdevLibrary.udev_enumerate_scan_devices(this);
    }

    /**
     * Returns null when the scan found no devices.
     */
    public ListEntry getListEntry() {
        return ListEntry.create(UdevLibrary.udev_enumerate_get_list_entry(this));
    }

    @Override
    protected void finalize() throws Throwable {
        UdevLibrary.udev_enumerate_unref(this);
        super.finalize();
    }
}
