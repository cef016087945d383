// Stand-in for the vendor's Windows registry binding: hands on to jna-platform's Advapi32Util (Windows only) for string values under HKLM or HKCU.
package com.renrilin.os.win.registry;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

public final class NativeRegistryEditor {

    private final WinReg.HKEY hive;

    private NativeRegistryEditor(WinReg.HKEY hive) {
        this.hive = hive;
    }

    public static NativeRegistryEditor getLocalMachine() {
        return new NativeRegistryEditor(WinReg.HKEY_LOCAL_MACHINE);
    }

    public static NativeRegistryEditor getCurrentUser() {
        return new NativeRegistryEditor(WinReg.HKEY_CURRENT_USER);
    }

    public String getValue(String keyPath, String name) {
        return Advapi32Util.registryGetStringValue(hive, keyPath, name);
    }

    public void setValue(String keyPath, String name, String value) {
        Advapi32Util.registrySetStringValue(hive, keyPath, name, value);
    }

    /**
     * False when the value could not be deleted (or was not there).
     */
    public boolean deleteValue(String keyPath, String name) {
        try {
            Advapi32Util.registryDeleteValue(hive, keyPath, name);
            return true;
        } catch (Win32Exception e) {
            return false;
        }
    }
}
