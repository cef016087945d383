// Stand-in for the vendor's Windows registry binding: the registry is not available here, so every read or write fails.
package com.renrilin.os.win.registry;

public final class NativeRegistryEditor {

    private final String hive;

    private NativeRegistryEditor(String hive) {
        this.hive = hive;
    }

    public static NativeRegistryEditor getLocalMachine() {
        return new NativeRegistryEditor("HKEY_LOCAL_MACHINE");
    }

    public static NativeRegistryEditor getCurrentUser() {
        return new NativeRegistryEditor("HKEY_CURRENT_USER");
    }

    public String getValue(String keyPath, String name) {
        throw notAvailable(keyPath, name);
    }

    public void setValue(String keyPath, String name, String value) {
        throw notAvailable(keyPath, name);
    }

    public boolean deleteValue(String keyPath, String name) {
        throw notAvailable(keyPath, name);
    }

    private UnsupportedOperationException notAvailable(String keyPath, String name) {
        return new UnsupportedOperationException("The Windows registry is not available: " + hive + "\\" + keyPath + " " + name);
    }
}
