/*
 * Binds the libudev C library to Java through JNA direct mapping, so each static native method
 * here calls the C function of the same name. Loading the class loads the shared library and
 * registers the methods, and opaque C structs appear as PointerType subclasses that only carry an
 * address between calls. The usual flow starts from a udev context made by udev_new, creates
 * device, enumerate, monitor, queue or hwdb handles from it, reads string lists through
 * udev_list_entry chains, and releases each handle with its matching unref. Many functions come in
 * a deprecated Pointer form and a String form that JNA turns into a C string.
 */
package com.renrilin.jna.linux;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

import java.nio.ByteBuffer;

/**
 * Implementing Library marks the class as a JNA binding; callers use the static natives registered
 * below, never an instance.
 */
public class UdevLibrary
    implements Library {

    /**
     * Short library name; JNA turns it into the platform file name, such as libudev.so on Linux,
     * through its usual search rules.
     */
    public static final String JNA_LIBRARY_NAME = "udev";

    /**
     * Loaded once during class initialisation; if the library cannot be found, getInstance throws
     * and the class fails to initialise, so no method here can be called.
     */
    public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(JNA_LIBRARY_NAME);

    static {
        // Binds every static native method of this class to the same-named symbol in the loaded
        // library; this has to run after JNA_NATIVE_LIB is assigned, which the declaration order
        // above ensures.
        Native.register(UdevLibrary.class, JNA_NATIVE_LIB);
    }

    /**
     * Adds a reference to the context and returns the same handle; each ref needs a matching
     * unref.
     */
    public static native UdevLibrary.udev udev_ref(UdevLibrary.udev udev);

    /**
     * Drops one reference; once the count reaches zero libudev frees the context, so the handle
     * must not be used after its final unref.
     */
    public static native UdevLibrary.udev udev_unref(UdevLibrary.udev udev);

    /**
     * Creates a context holding one reference, or returns null on failure; every other handle type
     * here is created from such a context.
     */
    public static native UdevLibrary.udev udev_new();

    /**
     * Installs a log hook; JNA requires the callback object to stay strongly reachable in Java for
     * as long as libudev may call it, otherwise it can be garbage collected.
     */
    public static native void udev_set_log_fn(UdevLibrary.udev udev, UdevLibrary.udev_set_log_fn_log_fn_callback log_fn);

    public static native int udev_get_log_priority(UdevLibrary.udev udev);

    public static native void udev_set_log_priority(UdevLibrary.udev udev, int priority);

    /**
     * The userdata pointer is only stored on the context by udev_set_userdata and handed back
     * here; libudev does not read it.
     */
    public static native Pointer udev_get_userdata(UdevLibrary.udev udev);

    public static native void udev_set_userdata(UdevLibrary.udev udev, Pointer userdata);

    /**
     * Returns the following entry, or null after the last one; a walk starts from one of the list
     * getters such as udev_device_get_properties_list_entry and loops until null.
     */
    public static native UdevLibrary.udev_list_entry udev_list_entry_get_next(
        UdevLibrary.udev_list_entry list_entry);

    /**
     * Deprecated overloads take the argument as a raw Pointer that must already address a
     * NUL-terminated C string; the String overloads let JNA build that string from a Java String.
     */
    @Deprecated
    public static native UdevLibrary.udev_list_entry udev_list_entry_get_by_name(
        UdevLibrary.udev_list_entry list_entry, Pointer name);

    /**
     * Searches the list from the given entry for a name equal to name, returning null when none
     * matches.
     */
    public static native UdevLibrary.udev_list_entry udev_list_entry_get_by_name(
        UdevLibrary.udev_list_entry list_entry, String name);

    /**
     * Returned Strings are built by JNA from memory owned by the list, which is only valid while
     * the object that produced the list is still referenced.
     */
    public static native String udev_list_entry_get_name(UdevLibrary.udev_list_entry list_entry);

    public static native String udev_list_entry_get_value(UdevLibrary.udev_list_entry list_entry);

    /**
     * Device handles follow the same reference counting as the context: each ref or successful
     * creation needs one unref.
     */
    public static native UdevLibrary.udev_device udev_device_ref(UdevLibrary.udev_device udev_device);

    public static native UdevLibrary.udev_device udev_device_unref(UdevLibrary.udev_device udev_device);

    public static native UdevLibrary.udev udev_device_get_udev(UdevLibrary.udev_device udev_device);

    @Deprecated
    public static native UdevLibrary.udev_device udev_device_new_from_syspath(UdevLibrary.udev udev, Pointer syspath);

    /**
     * Builds a device from its /sys path, or returns null when the path does not name a device.
     */
    public static native UdevLibrary.udev_device udev_device_new_from_syspath(UdevLibrary.udev udev, String syspath);

    /**
     * type is the character 'c' or 'b' passed as a byte, choosing a character or block device;
     * devnum is the device number wrapped in dev_t.
     */
    public static native UdevLibrary.udev_device udev_device_new_from_devnum(UdevLibrary.udev udev, byte type,
                                                                             UdevLibrary.dev_t devnum);

    @Deprecated
    public static native UdevLibrary.udev_device udev_device_new_from_subsystem_sysname(UdevLibrary.udev udev,
                                                                                       Pointer subsystem,
                                                                                       Pointer sysname);

    /**
     * Looks a device up by subsystem name plus kernel name; returns null when no such device
     * exists.
     */
    public static native UdevLibrary.udev_device udev_device_new_from_subsystem_sysname(UdevLibrary.udev udev,
                                                                                        String subsystem,
                                                                                        String sysname);

    @Deprecated
    public static native UdevLibrary.udev_device udev_device_new_from_device_id(UdevLibrary.udev udev,
                                                                                Pointer id);

    public static native UdevLibrary.udev_device udev_device_new_from_device_id(UdevLibrary.udev udev, String id);

    /**
     * Builds a device from the process environment, as set by udev for programs run from its
     * rules.
     */
    public static native UdevLibrary.udev_device udev_device_new_from_environment(UdevLibrary.udev udev);

    /**
     * Returns the parent device, or null at the top of the tree; the parent is tied to the child
     * and is not unref'd separately.
     */
    public static native UdevLibrary.udev_device udev_device_get_parent(UdevLibrary.udev_device udev_device);

    @Deprecated
    public static native UdevLibrary.udev_device udev_device_get_parent_with_subsystem_devtype(
        UdevLibrary.udev_device udev_device, Pointer subsystem, Pointer devtype);

    /**
     * devtype may be null to match the first ancestor on subsystem alone.
     */
    public static native UdevLibrary.udev_device udev_device_get_parent_with_subsystem_devtype(
        UdevLibrary.udev_device udev_device, String subsystem, String devtype);

    /**
     * Each String getter returns null when the device has no such value, for example devnode for a
     * device with no /dev entry.
     */
    public static native String udev_device_get_devpath(UdevLibrary.udev_device udev_device);

    public static native String udev_device_get_subsystem(UdevLibrary.udev_device udev_device);

    public static native String udev_device_get_devtype(UdevLibrary.udev_device udev_device);

    public static native String udev_device_get_syspath(UdevLibrary.udev_device udev_device);

    public static native String udev_device_get_sysname(UdevLibrary.udev_device udev_device);

    public static native String udev_device_get_sysnum(UdevLibrary.udev_device udev_device);

    public static native String udev_device_get_devnode(UdevLibrary.udev_device udev_device);

    /**
     * Returns 1 once udev has processed the device and 0 before that.
     */
    public static native int udev_device_get_is_initialized(UdevLibrary.udev_device udev_device);

    /**
     * These four getters each return the first entry of a list owned by the device, walked with
     * udev_list_entry_get_next.
     */
    public static native UdevLibrary.udev_list_entry udev_device_get_devlinks_list_entry(
        UdevLibrary.udev_device udev_device);

    public static native UdevLibrary.udev_list_entry udev_device_get_properties_list_entry(
        UdevLibrary.udev_device udev_device);

    public static native UdevLibrary.udev_list_entry udev_device_get_tags_list_entry(
        UdevLibrary.udev_device udev_device);

    public static native UdevLibrary.udev_list_entry udev_device_get_sysattr_list_entry(
        UdevLibrary.udev_device udev_device);

    @Deprecated
    public static native String udev_device_get_property_value(UdevLibrary.udev_device udev_device, Pointer key);

    /**
     * Returns the value of one udev property, or null when the device lacks it.
     */
    public static native String udev_device_get_property_value(UdevLibrary.udev_device udev_device, String key);

    public static native String udev_device_get_driver(UdevLibrary.udev_device udev_device);

    public static native UdevLibrary.dev_t udev_device_get_devnum(UdevLibrary.udev_device udev_device);

    /**
     * The action, such as add or remove, is only set on devices received from a monitor; it is
     * null otherwise.
     */
    public static native String udev_device_get_action(UdevLibrary.udev_device udev_device);

    /**
     * Sequence number of the event that produced the device, used with the udev_queue seqnum
     * checks below.
     */
    public static native long udev_device_get_seqnum(UdevLibrary.udev_device udev_device);

    public static native long udev_device_get_usec_since_initialized(UdevLibrary.udev_device udev_device);

    @Deprecated
    public static native String udev_device_get_sysattr_value(UdevLibrary.udev_device udev_device, Pointer sysattr);

    /**
     * Reads a sysfs attribute of the device, or null when it does not exist or cannot be read.
     */
    public static native String udev_device_get_sysattr_value(UdevLibrary.udev_device udev_device, String sysattr);

    @Deprecated
    public static native int udev_device_set_sysattr_value(UdevLibrary.udev_device udev_device, Pointer sysattr,
                                                           Pointer value);

    /**
     * Writes value into the sysfs attribute, reading it as a NUL-terminated string; returns 0 on
     * success or a negative errno.
     */
    public static native int udev_device_set_sysattr_value(UdevLibrary.udev_device udev_device, String sysattr,
                                                           ByteBuffer value);

    @Deprecated
    public static native int udev_device_has_tag(UdevLibrary.udev_device udev_device, Pointer tag);

    /**
     * Returns non-zero when the device carries the tag.
     */
    public static native int udev_device_has_tag(UdevLibrary.udev_device udev_device, String tag);

    public static native UdevLibrary.udev_monitor udev_monitor_ref(UdevLibrary.udev_monitor udev_monitor);

    public static native UdevLibrary.udev_monitor udev_monitor_unref(UdevLibrary.udev_monitor udev_monitor);

    public static native UdevLibrary.udev udev_monitor_get_udev(UdevLibrary.udev_monitor udev_monitor);

    @Deprecated
    public static native UdevLibrary.udev_monitor udev_monitor_new_from_netlink(UdevLibrary.udev udev,
                                                                                Pointer name);

    /**
     * name picks the event source, "udev" for events after rule processing or "kernel" for raw
     * kernel events; returns null on failure.
     */
    public static native UdevLibrary.udev_monitor udev_monitor_new_from_netlink(UdevLibrary.udev udev, String name);

    /**
     * Binds the monitor socket and starts delivery; filters added before this call are installed
     * by it, while later filter changes need udev_monitor_filter_update.
     */
    public static native int udev_monitor_enable_receiving(UdevLibrary.udev_monitor udev_monitor);

    public static native int udev_monitor_set_receive_buffer_size(UdevLibrary.udev_monitor udev_monitor, int size);

    /**
     * Returns the socket descriptor to wait on with poll or select before calling
     * udev_monitor_receive_device.
     */
    public static native int udev_monitor_get_fd(UdevLibrary.udev_monitor udev_monitor);

    /**
     * Reads one pending event as a device the caller must unref; returns null when no event is
     * ready.
     */
    public static native UdevLibrary.udev_device udev_monitor_receive_device(UdevLibrary.udev_monitor udev_monitor);

    @Deprecated
    public static native int udev_monitor_filter_add_match_subsystem_devtype(UdevLibrary.udev_monitor udev_monitor,
                                                                             Pointer subsystem, Pointer devtype);

    /**
     * devtype may be null to match on subsystem only; like the tag filter, it takes effect once
     * receiving is enabled or the filter is updated.
     */
    public static native int udev_monitor_filter_add_match_subsystem_devtype(UdevLibrary.udev_monitor udev_monitor,
                                                                              String subsystem,
                                                                              String devtype);

    @Deprecated
    public static native int udev_monitor_filter_add_match_tag(UdevLibrary.udev_monitor udev_monitor, Pointer tag);

    public static native int udev_monitor_filter_add_match_tag(UdevLibrary.udev_monitor udev_monitor, String tag);

    public static native int udev_monitor_filter_update(UdevLibrary.udev_monitor udev_monitor);

    public static native int udev_monitor_filter_remove(UdevLibrary.udev_monitor udev_monitor);

    public static native UdevLibrary.udev_enumerate udev_enumerate_ref(UdevLibrary.udev_enumerate udev_enumerate);

    public static native UdevLibrary.udev_enumerate udev_enumerate_unref(UdevLibrary.udev_enumerate udev_enumerate);

    public static native UdevLibrary.udev udev_enumerate_get_udev(UdevLibrary.udev_enumerate udev_enumerate);

    /**
     * Creates an empty enumerator; matches are added first, then a scan call fills the result
     * list.
     */
    public static native UdevLibrary.udev_enumerate udev_enumerate_new(UdevLibrary.udev udev);

    @Deprecated
    public static native int udev_enumerate_add_match_subsystem(UdevLibrary.udev_enumerate udev_enumerate,
                                                                Pointer subsystem);

    public static native int udev_enumerate_add_match_subsystem(UdevLibrary.udev_enumerate udev_enumerate,
                                                                 String subsystem);

    @Deprecated
    public static native int udev_enumerate_add_nomatch_subsystem(UdevLibrary.udev_enumerate udev_enumerate,
                                                                  Pointer subsystem);

    public static native int udev_enumerate_add_nomatch_subsystem(UdevLibrary.udev_enumerate udev_enumerate,
                                                                   String subsystem);

    @Deprecated
    public static native int udev_enumerate_add_match_sysattr(UdevLibrary.udev_enumerate udev_enumerate,
                                                              Pointer sysattr, Pointer value);

    public static native int udev_enumerate_add_match_sysattr(UdevLibrary.udev_enumerate udev_enumerate,
                                                               String sysattr, String value);

    @Deprecated
    public static native int udev_enumerate_add_nomatch_sysattr(UdevLibrary.udev_enumerate udev_enumerate,
                                                                 Pointer sysattr, Pointer value);

    public static native int udev_enumerate_add_nomatch_sysattr(UdevLibrary.udev_enumerate udev_enumerate,
                                                                 String sysattr, String value);

    @Deprecated
    public static native int udev_enumerate_add_match_property(UdevLibrary.udev_enumerate udev_enumerate,
                                                               Pointer property, Pointer value);

    /**
     * The property name is passed as raw bytes whose address JNA hands to C, so the array needs a
     * trailing zero byte to be read as a C string.
     */
    public static native int udev_enumerate_add_match_property(UdevLibrary.udev_enumerate udev_enumerate,
                                                               byte[] property, String value);

    @Deprecated
    public static native int udev_enumerate_add_match_sysname(UdevLibrary.udev_enumerate udev_enumerate,
                                                              Pointer sysname);

    public static native int udev_enumerate_add_match_sysname(UdevLibrary.udev_enumerate udev_enumerate,
                                                               String sysname);

    @Deprecated
    public static native int udev_enumerate_add_match_tag(UdevLibrary.udev_enumerate udev_enumerate, Pointer tag);

    public static native int udev_enumerate_add_match_tag(UdevLibrary.udev_enumerate udev_enumerate, String tag);

    /**
     * Restricts results to the given device and the devices below it in the tree.
     */
    public static native int udev_enumerate_add_match_parent(UdevLibrary.udev_enumerate udev_enumerate,
                                                             UdevLibrary.udev_device udev_device);

    public static native int udev_enumerate_add_match_is_initialized(UdevLibrary.udev_enumerate udev_enumerate);

    @Deprecated
    public static native int udev_enumerate_add_syspath(UdevLibrary.udev_enumerate udev_enumerate,
                                                        Pointer syspath);

    /**
     * Adds one device to the results directly, without any scan.
     */
    public static native int udev_enumerate_add_syspath(UdevLibrary.udev_enumerate udev_enumerate, String syspath);

    /**
     * Scans /sys for devices that pass the added filters; returns 0 or a negative errno.
     */
    public static native int udev_enumerate_scan_devices(UdevLibrary.udev_enumerate udev_enumerate);

    public static native int udev_enumerate_scan_subsystems(UdevLibrary.udev_enumerate udev_enumerate);

    /**
     * Returns the first result entry; for device scans each entry's name is a syspath to pass to
     * udev_device_new_from_syspath, and the list lives as long as the enumerator.
     */
    public static native UdevLibrary.udev_list_entry udev_enumerate_get_list_entry(
        UdevLibrary.udev_enumerate udev_enumerate);

    public static native UdevLibrary.udev_queue udev_queue_ref(UdevLibrary.udev_queue udev_queue);

    public static native UdevLibrary.udev_queue udev_queue_unref(UdevLibrary.udev_queue udev_queue);

    public static native UdevLibrary.udev udev_queue_get_udev(UdevLibrary.udev_queue udev_queue);

    /**
     * A queue handle reports udev's event processing state relative to the kernel's events.
     */
    public static native UdevLibrary.udev_queue udev_queue_new(UdevLibrary.udev udev);

    public static native long udev_queue_get_kernel_seqnum(UdevLibrary.udev_queue udev_queue);

    public static native long udev_queue_get_udev_seqnum(UdevLibrary.udev_queue udev_queue);

    /**
     * Returns 1 while the udev daemon is running.
     */
    public static native int udev_queue_get_udev_is_active(UdevLibrary.udev_queue udev_queue);

    public static native int udev_queue_get_queue_is_empty(UdevLibrary.udev_queue udev_queue);

    /**
     * Returns 1 once the event with this sequence number has been handled.
     */
    public static native int udev_queue_get_seqnum_is_finished(UdevLibrary.udev_queue udev_queue, long seqnum);

    public static native int udev_queue_get_seqnum_sequence_is_finished(UdevLibrary.udev_queue udev_queue,
                                                                        long start, long end);

    /**
     * Descriptor that becomes readable when the queue state changes; udev_queue_flush clears the
     * pending notification.
     */
    public static native int udev_queue_get_fd(UdevLibrary.udev_queue udev_queue);

    public static native int udev_queue_flush(UdevLibrary.udev_queue udev_queue);

    public static native UdevLibrary.udev_list_entry udev_queue_get_queued_list_entry(UdevLibrary.udev_queue udev_queue);

    /**
     * Opens the hardware database, returning null if it cannot be loaded.
     */
    public static native UdevLibrary.udev_hwdb udev_hwdb_new(UdevLibrary.udev udev);

    public static native UdevLibrary.udev_hwdb udev_hwdb_ref(UdevLibrary.udev_hwdb hwdb);

    public static native UdevLibrary.udev_hwdb udev_hwdb_unref(UdevLibrary.udev_hwdb hwdb);

    @Deprecated
    public static native UdevLibrary.udev_list_entry udev_hwdb_get_properties_list_entry(
        UdevLibrary.udev_hwdb hwdb, Pointer modalias, int flags);

    /**
     * Looks up the properties recorded for a modalias string and returns the first entry of the
     * result list.
     */
    public static native UdevLibrary.udev_list_entry udev_hwdb_get_properties_list_entry(
        UdevLibrary.udev_hwdb hwdb, String modalias, int flags);

    @Deprecated
    public static native int udev_util_encode_string(Pointer str, Pointer str_enc, int len);

    /**
     * Writes an escaped copy of str into str_enc, whose capacity is len bytes; returns 0, or a
     * negative value when the arguments are invalid or the buffer is too small.
     */
    public static native int udev_util_encode_string(String str, ByteBuffer str_enc, int len);

    /**
     * Signature of the log hook: file, fn and format arrive as raw C strings, and args is the C
     * va_list for format passed through as an opaque Pointer.
     */
    public interface udev_set_log_fn_log_fn_callback
        extends Callback {

        void apply(UdevLibrary.udev udev, int priority, Pointer file, int line, Pointer fn, Pointer format,
                   Pointer args);
    }

    /**
     * Typed handle for a monitor; JNA passes the wrapped address as the argument, wraps each
     * returned address in a new instance, and maps a null C pointer to null, using the no-argument
     * constructor to create instances.
     */
    public static class udev_monitor
        extends PointerType {

        public udev_monitor(Pointer address) {
            super(address);
        }

        public udev_monitor() {
            super();
        }
    }

    /**
     * Typed handle for one list entry; it does not own its memory, which belongs to the object
     * that produced the list.
     */
    public static class udev_list_entry
        extends PointerType {

        public udev_list_entry(Pointer address) {
            super(address);
        }

        public udev_list_entry() {
            super();
        }
    }

    public static class udev_hwdb
        extends PointerType {

        public udev_hwdb(Pointer address) {
            super(address);
        }

        public udev_hwdb() {
            super();
        }
    }

    /**
     * Typed handle for the library context from which the other handles are created.
     */
    public static class udev
        extends PointerType {

        public udev(Pointer address) {
            super(address);
        }

        public udev() {
            super();
        }
    }

    public static class udev_enumerate
        extends PointerType {

        public udev_enumerate(Pointer address) {
            super(address);
        }

        public udev_enumerate() {
            super();
        }
    }

    /**
     * Wraps the device number values exchanged with udev_device_new_from_devnum and
     * udev_device_get_devnum.
     */
    public static class dev_t
        extends PointerType {

        public dev_t(Pointer address) {
            super(address);
        }

        public dev_t() {
            super();
        }
    }

    public static class udev_device
        extends PointerType {

        public udev_device(Pointer address) {
            super(address);
        }

        public udev_device() {
            super();
        }
    }

    public static class udev_queue
        extends PointerType {

        public udev_queue(Pointer address) {
            super(address);
        }

        public udev_queue() {
            super();
        }
    }
}
