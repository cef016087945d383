// Stand-in for the vendor's Win32 binding, written from its callers: the process id comes from the JDK.
package com.renrilin.jna.win32;

public class Win32JnaUtility {

    public long GetCurrentProcessId() {
        return ProcessHandle.current().pid();
    }
}
