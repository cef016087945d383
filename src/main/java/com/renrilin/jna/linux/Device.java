/*
 * Wraps a libudev device handle so Java code can read its udev properties, sysfs attributes,
 * device node, device type and event action. The two enums supply the key strings passed to
 * libudev. Instances come from create, newFromSysPath or Monitor.receiveDevice and share the
 * native pointer. The finalizer drops the native reference once the wrapper is garbage collected.
 */
package com.renrilin.jna.linux;

import java.util.Objects;

public class Device extends UdevLibrary.udev_device {
    
    // List of known UDev device attributes and properties. Incomplete.
    
    public enum Attribute {
        CAPABILITY("capability"), // hex bitmask of capabilities of a gendisk
        DEVICE("dev"), // contains major:minor numbers
        EVENTS("events"), 
        HIDDEN("hidden"), 
        READONLY("ro"),
        REMOVABLE("removable"), // 1 = removable, 0 = no
        SIZE("size"),
        SUBSYSTEM("subsystem"),
        UEVENT("uevent");

        private String string;

        Attribute(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    /**
     * Each constant's toString is the udev property key given to udev_device_get_property_value;
     * SERIAL, for example, looks up "ID_SERIAL".
     */
    public enum Property {
        BUS("ID_BUS"),
        DEVICE_MAPPER_ACTIVE("DM_ACTIVATION"),
        DEVICE_MAPPER_NAME("DM_NAME"),
        DEVICE_MAPPER_UUID("DM_UUID"),
        DEVLINKS("DEVLINKS"),
        DEVNAME("DEVNAME"),
        DEVPATH("DEVPATH"), // device path
        DEVTYPE("DEVTYPE"), // device type
        FILESYSTEM_LABEL("ID_FS_LABEL"),
        FILESYSTEM_TYPE("ID_FS_TYPE"),
        FILESYSTEM_UUID("ID_FS_UUID"),
        MAJOR("MAJOR"),
        MINOR("MINOR"),
        MODEL("ID_MODEL"),
        MODEL_ENCODED("ID_MODEL_ENC"),
        MODEL_ID("ID_MODEL_ID"),
        PATH("ID_PATH"),
        PATH_TAG("ID_PATH_TAG"),
        PARTITION_ENTRY_SCHEME("ID_PART_ENTRY_SCHEME"),
        PARTITION_ENTRY_TYPE("ID_PART_ENTRY_TYPE"),
        PARTITION_ENTRY_UUID("ID_PART_ENTRY_UUID"),
        REVISION("ID_REVISION"),
        SERIAL("ID_SERIAL"),
        SERIAL_SHORT("ID_SERIAL_SHORT"),
        SCSI("ID_SCSI"),
        SUBSYSTEM("SUBSYSTEM"),
        TAGS("TAGS"),
        TYPE("ID_TYPE"),
        USB_DRIVER("ID_USB_DRIVER"),
        USB_INTERFACES("ID_USB_INTERFACES"),
        USB_INTERFACE_NUM("ID_USB_INTERFACE_NUM"),
        USEC_INITIALIZED("USEC_INITIALIZED"),
        VENDOR("ID_VENDOR"),
        VENDOR_ENCODED("ID_VENDOR_ENC"),
        VENDOR_ID("ID_VENDOR_ID");
        
        private String string;

        Property(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    /**
     * Maps a null native result to null instead of wrapping it, so callers test for null when a
     * lookup or receive finds no device.
     */
    public static Device create(UdevLibrary.udev_device udev_device) {
        if (udev_device == null) {
            return null;
        } else {
            return new Device(udev_device);
        }
    }

    /**
     * Shares the native pointer without taking a new reference, so the finalizer's unref consumes
     * the reference returned by the native call that produced this device.
     */
    private Device(UdevLibrary.udev_device device) {
        super(device.getPointer());
    }

    public LibUdev getUdev() {
        // udev_device_get_udev returns the context without a reference, so udev_ref adds one to
        // balance the unref in the new LibUdev's finalizer.
        return new LibUdev(UdevLibrary.udev_ref(UdevLibrary.udev_device_get_udev(this)));
    }

    public static Device newFromSysPath(LibUdev udev, String syspath) {
        Objects.requireNonNull(udev, "Udev JNA bridge not initialized properly - null");
        
        // A syspath with no matching device gives a null native result, which create turns into a
        // null return.
        return Device.create(UdevLibrary.udev_device_new_from_syspath(udev, syspath));
    }

    /**
     * Returns null when the device has no such property.
     */
    public String getPropertyValue(Property property) {
        return UdevLibrary.udev_device_get_property_value(this, property.toString());
    }

    /**
     * Only devices received from a Monitor carry an action such as "add" or "remove"; for others
     * this is null.
     */
    public String getAction() {
        return UdevLibrary.udev_device_get_action(this);
    }

    public String getAttributeValue(Attribute attribute) {
        return UdevLibrary.udev_device_get_sysattr_value(this, attribute.toString());
    }

    public String getDevNode() {
        return UdevLibrary.udev_device_get_devnode(this);
    }

    public String getDevType() {
        return UdevLibrary.udev_device_get_devtype(this);
    }

    /**
     * Runs only when the garbage collector reclaims the wrapper, at no set time, so the native
     * device stays referenced until then.
     */
    @Override
    protected void finalize() throws Throwable {
        UdevLibrary.udev_device_unref(this);
        super.finalize();
    }
}
