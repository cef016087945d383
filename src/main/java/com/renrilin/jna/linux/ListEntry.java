/*
 * Steps through a libudev name/value list; getNext yields null at the end, so loops stop on null.
 */
package com.renrilin.jna.linux;

/**
 * Has no finalizer because entries belong to the object that produced the list.
 */
public class ListEntry extends UdevLibrary.udev_list_entry {

    public static ListEntry create(UdevLibrary.udev_list_entry list_entry) {
        if (list_entry == null) {
            return null;
        } else {
            return new ListEntry(list_entry);
        }
    }

    private ListEntry(UdevLibrary.udev_list_entry list_entry) {
        super(list_entry.getPointer());
    }

    public ListEntry getNext() {
        return ListEntry.create(UdevLibrary.udev_list_entry_get_next(this));
    }

    public ListEntry getByName(String name) {
        return ListEntry.create(UdevLibrary.udev_list_entry_get_by_name(this, name));
    }

    public String getName() {
        return UdevLibrary.udev_list_entry_get_name(this);
    }

    public String getValue() {
        return UdevLibrary.udev_list_entry_get_value(this);
    }
}
