/*
 * Receives device events over netlink. Create a monitor on a context, add subsystem and device
 * type filters, call enableReceiving, then call receiveDevice for each event.
 */
package com.renrilin.jna.linux;

import java.util.Objects;

public class Monitor extends UdevLibrary.udev_monitor {

    /**
     * "udev" delivers events after udev has processed its rules; "kernel" delivers the raw kernel
     * events.
     */
    public enum Source {
        KERNEL("kernel"), UDEV("udev");

        private String string;

        Source(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    public static Monitor create(LibUdev udev, Source source) {
        Objects.requireNonNull(udev, "Udev JNA bridge not initialized properly - null");
        
        return new Monitor(UdevLibrary.udev_monitor_new_from_netlink(udev, source.toString()));
    }

    private Monitor(UdevLibrary.udev_monitor monitor) {
        super(monitor.getPointer());
    }

    /**
     * A null devType matches every device type in the subsystem.
     */
    public int addMatchSubsystemDevType(SubSystem subSystem, String devType) {
        return UdevLibrary.udev_monitor_filter_add_match_subsystem_devtype(this, subSystem.toString(), devType);
    }

    public int enableReceiving() {
        return UdevLibrary.udev_monitor_enable_receiving(this);
    }

    /**
     * Returns null when no event is ready or the receive fails.
     */
    public Device receiveDevice() {
        return Device.create(UdevLibrary.udev_monitor_receive_device(this));
    }

    @Override
    protected void finalize() throws Throwable {
        UdevLibrary.udev_monitor_unref(this);
        super.finalize();
    }
}
