/*
 * Wraps native Windows user-session calls for a non-root Windows install: start and stop a
 * session, block or unblock logoff, query the block state and send a logoff. The constructor
 * fetches the native binding once. If that fails, lib stays null, every later call skips its
 * native step, and the two query calls return an empty Optional. startUserSession stores a
 * supplier and hands this object to native code as the logoff callback, so isAllowLogoffCallback
 * answers from that supplier.
 */
package com.renrilin.os.win.usersession;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.renrilin.os.win.WindowsCPNative;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;
import com.sun.jna.WString;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Binding to our WindowsUserSession cpnative library.
 */
public class WindowsUserSession implements AllowLogoffCallback {
    private static final Logger log = LoggerFactory.getLogger(WindowsUserSession.class, "WIN_USER_SESSION:: ");

    private WindowsCPNative lib;
    /**
     * Set by startUserSession, and each call replaces it, so the native callback answers from the
     * most recent supplier.
     */
    private Supplier<Boolean> isAllowLogoffCallbackFn;
    /**
     * Keeps strong references to every callback supplier handed to the native session, so none of them is
     * garbage collected while native code may still call back into it.
     */
    private final static List<Supplier<Boolean>> referenceHold = new LinkedList<>();


    @Inject
    public WindowsUserSession(ICPNative cpnative) {
        // Throws IllegalStateException when not on Windows or on a root install, before any native
        // load is tried.
        Preconditions.checkState(isEnv());
        try {
            // A failure to load the native library is logged instead of thrown; logoff detection is then unavailable.
            this.lib = cpnative.getWindowsCPNative();
            log.info("Loaded CPNative for WindowsUserSession.");
        } catch (Exception | UnsatisfiedLinkError e) {
            this.lib = null;
            log.warn("Unable to load CPNative for WindowsUserSession. We will be unable to detect user logoff.", e);
        }
    }

    /**
     * Both conditions must hold: the OS is Windows and the install is not a root install. The
     * constructor refuses to build otherwise.
     */
    public static boolean isEnv() {
        return SystemProperties.isOs(Os.Windows) && !SystemProperties.isRootInstall();
    }

    public void startUserSession(Supplier<Boolean> isAllowLogoffCallbackFn) {
        log.trace("Starting user session");
        this.isAllowLogoffCallbackFn = isAllowLogoffCallbackFn;
        // The supplier goes into the static list before the native call, so it stays reachable
        // even after a later start replaces the field.
        referenceHold.add(isAllowLogoffCallbackFn);
        if (lib != null) {
            // Passes this object to native code as the callback, and JNA routes native calls to
            // isAllowLogoffCallback.
            lib.StartUserSession(this);
        } else {
            log.trace("SKIP startUserSession() native call, library not loaded.");
        }
        
        log.debug("Finished cpnative.startUserSession()");
    }

    @Override
    public boolean isAllowLogoffCallback() {
        // Fails with IllegalStateException if native code calls back before any supplier was
        // stored.
        Preconditions.checkState(isAllowLogoffCallbackFn != null, "Must call startUserSession first.");
        return isAllowLogoffCallbackFn.get();
    }

    public void stopUserSession() {
        if (lib == null) {
            log.trace("SKIP stopUserSession() native call, library not loaded.");
            return;
        }
        log.trace("Calling cpnative.stopUserSession()");
        lib.StopUserSession();
        log.debug("Finished cpnative.stopUserSession()");
    }

    public void blockLogoff(String blockMessage) {
        if (lib == null) {
            log.warn("Unable to block logoff, failed to load native library.");
            return;
        }
        log.trace("Calling cpnative.blockLogoff() with '{}'", blockMessage);
        // JNA's WString passes the message as a wide-character string, the form that Windows wide
        // APIs take.
        lib.BlockLogoff(new WString(blockMessage));
        log.debug("Finished cpnative.blockLogoff() with '{}'", blockMessage);
    }

    public void unblockLogoff() {
        if (lib == null) {
            log.trace("SKIP unblockLogoff() native call, library not loaded.");
            return;
        }
        log.trace("Calling cpnative.unblockLogoff()");
        lib.UnblockLogoff();
        log.debug("Finished cpnative.unblockLogoff()");
    }

    /**
     * Empty when the library is missing or the native code returns a negative value; otherwise
     * true or false as translateResult maps it.
     */
    public Optional<Boolean> isLogoffBlock() {
        if (lib == null) {
            log.trace("SKIP isLogoffBlock() native call, library not loaded.");
            return Optional.empty();
        }
        log.trace("Calling cpnative.isLogoffBlock()");
        int result = lib.IsLogoffBlock();
        log.debug("Finished cpnative.isLogoffBlock() - result={}", result);
        return translateResult(result);
    }

    public Optional<Boolean> sendLogoff() {
        if (lib == null) {
            log.trace("SKIP sendLogoff() native call, library not loaded.");
            return Optional.empty();
        }
        log.trace("Calling cpnative.sendLogoff()");
        int result = lib.SendLogoff();
        log.debug("Finished cpnative.sendLogoff() - result={}", result);
        return translateResult(result);
    }

    /**
     * Maps a native int to three states: -1 gives empty, 0 gives false, and any positive value,
     * such as 2, gives true.
     */
    private Optional<Boolean> translateResult(int result) {
        if (result < 0) { // Something went wrong
            return Optional.empty();
        } else if (result == 0) {
            return Optional.of(false);
        } else {
            return Optional.of(true);
        }
    }

}
