// Stand-in for the vendor's Windows process API binding: hands on to jna-platform's Kernel32 (Windows only), and for the priority boost, which jna-platform lacks, to a one-method binding of kernel32's SetProcessPriorityBoost.
package com.renrilin.os.win.process;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public class ProcessThreadsApi {

    public enum PriorityClass {
        NORMAL_PRIORITY_CLASS(Kernel32.NORMAL_PRIORITY_CLASS);

        private final WinDef.DWORD value;

        PriorityClass(WinDef.DWORD value) {
            this.value = value;
        }
    }

    /** kernel32's SetProcessPriorityBoost, which jna-platform does not bind. */
    interface PriorityBoost extends StdCallLibrary {
        PriorityBoost INSTANCE = Native.load("kernel32", PriorityBoost.class, W32APIOptions.DEFAULT_OPTIONS);

        boolean SetProcessPriorityBoost(WinNT.HANDLE process, boolean disablePriorityBoost);
    }

    public void setPriorityBoost(boolean enabled) {
        if (!PriorityBoost.INSTANCE.SetProcessPriorityBoost(Kernel32.INSTANCE.GetCurrentProcess(), !enabled)) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
    }

    public void setPriorityClass(PriorityClass priorityClass) {
        if (!Kernel32.INSTANCE.SetPriorityClass(Kernel32.INSTANCE.GetCurrentProcess(), priorityClass.value)) {
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
    }
}
