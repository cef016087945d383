/*
 * Holds the one-byte prefixes passed to PropertiesVirtualTable to separate logical tables that
 * share one database; the class cannot be instantiated.
 */
package com.renrilin.service.storage;

class StorageVirtualTablePrefix {
    // Use for general storage of text and misc keys
    static final byte PROPERTIES = 0x01;
    // UniversalStorageService stores SystemProperties here, they are applied
    // at startup.
    static final byte SYSTEM_PROPERTIES = 0x02;

    static final byte LICENSED_FEATURE = 0x02;

    private StorageVirtualTablePrefix() {
        // Utility constants, do not instantiate
    }
}
