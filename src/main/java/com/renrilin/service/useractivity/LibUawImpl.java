/*
 * Wraps a native library loaded through JNA so that each LibUaw call forwards directly to the
 * native function of the same meaning. initialize must run first: it loads the library into lib,
 * calls the native Initialize, then installs a callback that routes native log lines into this
 * class's logger by level. Every other method dereferences lib, so it needs initialize to have
 * completed.
 */
package com.renrilin.service.useractivity;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.sun.jna.Library;
import com.sun.jna.Native;

public class LibUawImpl implements LibUaw {
    private static final Logger log = LoggerFactory.getLogger(LibUawImpl.class, "UAW:: ");

    private static final String LIB_NAME = "uaw";

    /**
     * Null until initialize assigns it.
     */
    private UawLibrary lib;

    /**
     * Held in a field so the callback object handed to native code stays strongly referenced for
     * this instance's lifetime, as JNA requires. Null messages are dropped; level 0 goes to trace,
     * 1 to debug, 2 to info, 3 to warn, and any other value, e.g. 4 or -1, to error.
     */
    private final LogCallbackHandler logCallbackHandler = (logLevel, logMessage) -> {
        if (logMessage == null) {
            return;
        }

        switch (logLevel) {
            case 0:
                log.trace(logMessage);
                break;

            case 1:
                log.debug(logMessage);
                break;

            case 2:
                log.info(logMessage);
                break;

            case 3:
                log.warn(logMessage);
                break;

            default:
                log.error(logMessage);
        }
    };

    @Override
    public void initialize(boolean rootInstall) {
        // Logged before loading so a failed load can be checked against the shared-library search
        // path in effect.
        log.debug("LD_LIBRARY_PATH={}", System.getenv().get("LD_LIBRARY_PATH"));
        lib = Native.load(LIB_NAME, UawLibrary.class);
        log.info("Loaded native library {}", LIB_NAME);

        lib.Initialize(rootInstall);
        // Installed only after Initialize returns, so anything the native code logs during
        // Initialize does not pass through this callback.
        lib.SetLogCallback(logCallbackHandler);
    }

    @Override
    public void start() {
        lib.Start();
    }

    @Override
    public void stop() {
        lib.Stop();
    }

    @Override
    public void setActivityStateChangedHandler(ICPNative.ActivityStateChangedHandler activityStateChangedHandler) {
        lib.SetActivityStateChangedHandler(activityStateChangedHandler);
    }

    @Override
    public void setUserIdleDelay(int inactiveDurationInSec) {
        lib.SetUserIdleDelay(inactiveDurationInSec);
    }

    @Override
    public void forceStatus(boolean is_present, int second) {
        lib.ForceStatus(is_present, second);
    }

    @Override
    public void forceClear() {
        lib.ForceClear();
    }

    /**
     * JNA binds each method by its exact name to a native symbol, so these capitalized names must
     * match the library's exported functions.
     */
    public interface UawLibrary extends Library {
        void Initialize(boolean rootInstall);

        void Start();

        void Stop();

        /** @param inactiveDurationInSeconds the duration of user inactivity after which a 'away' callback will be triggered. */
        void SetUserIdleDelay(int inactiveDurationInSeconds);

        void SetActivityStateChangedHandler(ICPNative.ActivityStateChangedHandler activityStateChangedHandler);

        void ForceClear();

        void ForceStatus(boolean is_present, int second);

        void SetLogCallback(LogCallbackHandler logCallback);
    }
}
