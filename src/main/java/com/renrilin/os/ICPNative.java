package com.renrilin.os;

import com.renrilin.os.win.WindowsCPNative;
import com.sun.jna.Callback;
import com.sun.jna.WString;

/**
 * Native OS calls used by the client. CPNative implements it and returns a default value when the
 * native side is unavailable.
 */
public interface ICPNative {
    /**
     * Receives log output from the native library so it goes through the shared logging.
     */
    interface LogCallbackHandler extends Callback {
        /**
         * Called by the native library for each log message.
         * @param logLevel 0 = error, 1 = warn, 2 = info, anything else = debug
         * @param logMessage the log message
         */
        void handleLog(int logLevel, WString logMessage);
    }

    /**
     * Callback invoked by the native library when the user activity state changes.
     */
    interface ActivityStateChangedHandler extends Callback {
        /**
         * present carries the new activity state reported by the native library.
         */
        void handleStateChange(boolean present);
    }

    boolean isRunningOnBattery();
    int getBatteryCharge();
    boolean isMeteredNetwork();
    boolean verifyWindowsBinary(String sourceFile, String signer);
    /**
     * CPNative returns -1 when the call is not available.
     */
    int setCurrentUserAsOwner(String filePath);
    String getAutoProxyConfigUrl();
    void setUserActivityStateChangedHandler(ActivityStateChangedHandler handler);
    void startUserActivityWatcher();
    void stopUserActivityWatcher();
    void setUserActivityWatcherIdleDelay(int secondsDelay);
    /**
     * CPNative passes the timeout through as seconds.
     */
    void forceUserActivityWatcherStatus(boolean present, int timeout);
    void forceUserActivityWatcherClear();
    /**
     * CPNative returns null here off Windows or when the library failed to load.
     */
    WindowsCPNative getWindowsCPNative();
}
