/*
 * Loads a per-OS native library through JNA once, in the constructor of this singleton. Each query
 * (battery, metered network, binary signature, file owner, proxy config URL, user activity
 * watching) goes to whichever backend came up: the Windows library, the Mac library with LibUaw,
 * or LibUaw alone on Linux. Methods try the Windows backend first, then the other one, and return
 * a fixed fallback or do nothing when none is loaded. A load failure nulls the backends, so every
 * later call takes those fallbacks. close detaches the Windows log callbacks and frees the Mac
 * network info handle.
 */
package com.renrilin.os;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.MacCPNative;
import com.renrilin.os.win.WindowsCPNative;
import com.renrilin.service.useractivity.LibUaw;
import com.renrilin.service.useractivity.LibUawImpl;
import com.renrilin.service.useractivity.UserActivityWatcherServiceImpl;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.inject.Singleton;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

@Singleton
public class CPNative implements ICPNative, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(CPNative.class, "CPNATIVE:: ");
    private WindowsCPNative windowsCPNative;
    private MacCPNative macCPNative;
    /**
     * Native handle from cp_network_info_create, read by isMeteredNetwork and released in close.
     */
    private Pointer macNetworkInfo;

    /**
     * User activity watcher for Mac and Linux; it stays null on Windows, where watcher calls go to
     * windowsCPNative.
     */
    private LibUaw libUaw = null;

    @Override
    public void close() throws Exception {
        // Unregisters the two log handlers that the constructor set.
        if (windowsCPNative != null) {
            windowsCPNative.SetLogCallbackHandler(null);
            windowsCPNative.SetUawLogCallbackHandler(null);
        }
        if (macCPNative != null && macNetworkInfo != null) {
            macCPNative.cp_network_info_free(macNetworkInfo);
        }
    }

    public CPNative() {
        Os os = SystemProperties.getOs();
        final String libraryName = getLibraryName();
        try {
            if (os == Os.Windows) {
                // Load cpnative and route its log output and the user activity watcher's log output to Java
                windowsCPNative = Native.load(libraryName, WindowsCPNative.class);
                windowsCPNative.SetLogCallbackHandler(logCallbackHandler);
                windowsCPNative.SetUawLogCallbackHandler(UserActivityWatcherServiceImpl.logCallbackHandler);
            } else if (os == Os.Macintosh) {
                macCPNative = Native.load(libraryName, MacCPNative.class);
                // Created once here and reused by every isMeteredNetwork call until close frees
                // it.
                macNetworkInfo = macCPNative.cp_network_info_create();
                libUaw = new LibUawImpl();
                libUaw.initialize(SystemProperties.isRootInstall());
            } else if (os == Os.Linux) {
                libUaw = new LibUawImpl();
                libUaw.initialize(SystemProperties.isRootInstall());
            }
            log.info("Loaded {}.", libraryName);
        } catch (Exception | UnsatisfiedLinkError e) {
            windowsCPNative = null;
            macCPNative = null;
            libUaw = null;
            System.out.println(e);
            log.warn("Unable to load {}", libraryName, e);
        }
    }

    /**
     * Only 64-bit Windows uses cpnative64; 32-bit Windows, Mac and Linux use cpnative, which JNA
     * maps to the platform file name such as cpnative.dll or libcpnative.dylib.
     */
    private static String getLibraryName() {
        String lib = "cpnative";
        if (SystemProperties.getOs() == Os.Windows) {
            if (SystemProperties.isArch64bit()) {
                lib = "cpnative64";
            }
        }
        return lib;
    }

    @Override
    public WindowsCPNative getWindowsCPNative() {
        return windowsCPNative;
    }

    @Override
    public synchronized boolean isRunningOnBattery() {
        if (windowsCPNative != null) {
            return windowsCPNative.IsRunningOnBattery();
        }
        if (macCPNative != null) {
            return macCPNative.isRunningOnBattery();
        }
        log.trace("SKIP isRunningOnBattery() native call, library not loaded");
        // Without a loaded library the device is reported as not running on battery.
        return false;
    }

    @Override
    public synchronized int getBatteryCharge() {
        if (windowsCPNative != null) {
            return windowsCPNative.GetBatteryCharge();
        }
        if (macCPNative != null) {
            return macCPNative.batteryCharge();
        }
        log.trace("SKIP getBatteryCharge() native call, library not loaded");
        // The fallback 0 is also a real charge value, so callers cannot tell it apart from an
        // empty battery.
        return 0;
    }

    @Override
    public boolean isMeteredNetwork() {
        if (windowsCPNative != null) {
            return windowsCPNative.IsMeteredNetwork();
        } else if (macCPNative != null) {
            return macCPNative.cp_network_info_is_low_data_network(macNetworkInfo);
        }
        log.trace("SKIP isMeteredNetwork() native call, library not loaded or we're on Linux.");
        return false;
    }

    @Override
    public boolean verifyWindowsBinary(String sourceFile, String signer) {
        if (windowsCPNative != null) {
            return windowsCPNative.VerifyBinary(new WString(sourceFile), new WString(signer));
        }
        // On Windows a missing library means the signature cannot be checked, so the file is
        // rejected. On other systems the check does not apply and the file passes.
        if (SystemProperties.getOs() == Os.Windows) {
            log.warn("Unable to verify signature of {}, library not loaded", sourceFile);
            return false;
        }
        log.trace("SKIP verifyWindowsBinary() native call, not Windows OS");
        return true;
    }

    @Override
    public int setCurrentUserAsOwner(String filePath) {
        if (windowsCPNative != null) {
            return windowsCPNative.SetCurrentUserAsOwner(new WString((filePath)));
        }
        log.trace("SKIP setCurrentUserAsOwner() native call, not available");
        // -1 marks the call as unavailable; otherwise the native result is returned as is.
        return -1;
    }

    @Override
    public String getAutoProxyConfigUrl() {
        if (windowsCPNative == null) {
            log.trace("SKIP getAutoProxyConfigUrlForUser() native call, not Windows OS, or library not loaded");
            return "";
        }

        // Starting from Pointer.NULL gives the finally block a value to hand to FreePointer even
        // when the native call throws or finds no URL.
        Pointer autoConfigUrlPtr = Pointer.NULL;
        try {
            autoConfigUrlPtr = windowsCPNative.GetAutoProxyConfigUrl(SystemProperties.isRootInstall());
            if (autoConfigUrlPtr != Pointer.NULL) {
                // The wide string is copied into a Java String before the finally block frees the
                // native memory.
                return autoConfigUrlPtr.getWideString(0);
            }
            log.info("Could not find the OS proxy config URL for the current user.");
            return "";
        } finally {
            windowsCPNative.FreePointer(autoConfigUrlPtr);
        }
    }

    @Override
    public void startUserActivityWatcher() {
        // The watcher methods below all delegate the same way: the Windows library first, then
        // LibUaw, and nothing happens when neither is loaded.
        if (windowsCPNative != null) {
            windowsCPNative.StartUserActivityWatcher(SystemProperties.isRootInstall());
        } else if (libUaw != null) {
            libUaw.start();
        }
    }

    @Override
    public void stopUserActivityWatcher() {
        if (windowsCPNative != null) {
            windowsCPNative.StopUserActivityWatcher();
        } else if (libUaw != null) {
            libUaw.stop();
        }
    }

    @Override
    public void setUserActivityStateChangedHandler(ICPNative.ActivityStateChangedHandler activityStateChangedHandler) {
        if (windowsCPNative != null) {
            windowsCPNative.SetUserActivityStateChangedHandler(activityStateChangedHandler);
        } else if (libUaw != null) {
            libUaw.setActivityStateChangedHandler(activityStateChangedHandler);
        }
    }

    @Override
    public void setUserActivityWatcherIdleDelay(int seconds) {
        if (windowsCPNative != null) {
            windowsCPNative.SetUserActivityWatcherIdleDelay(seconds);
        } else if (libUaw != null) {
            libUaw.setUserIdleDelay(seconds);
        }
    }

    @Override
    public void forceUserActivityWatcherStatus(boolean isPresent, int seconds) {
        if (windowsCPNative != null) {
            windowsCPNative.ForceUserActivityWatcherStatus(isPresent, seconds);
        } else if (libUaw != null) {
            libUaw.forceStatus(isPresent, seconds);
        }
    }

    @Override
    public void forceUserActivityWatcherClear() {
        if (windowsCPNative != null) {
            windowsCPNative.ForceUserActivityWatcherClear();
        } else if (libUaw != null) {
            libUaw.forceClear();
        }
    }

    /**
     * Kept in a static final field so the callback object stays strongly reachable while native
     * code holds it, as JNA requires. Native levels 0, 1 and 2 map to error, warn and info, and
     * any other value, negatives included, maps to debug.
     */
    private static final ICPNative.LogCallbackHandler logCallbackHandler = (logLevel, logMessage) -> {
        if (null == logMessage)
            return;
        String message = logMessage.toString();
        switch (logLevel) {
            case 0:
                log.error(message);
                break;
            case 1:
                log.warn(message);
                break;
            case 2:
                log.info(message);
                break;
            default:
                log.debug(message);
        }
    };
}
