/*
 * Reads one integer value from macOS sysctl by name, returning a caller-supplied default when the
 * call fails.
 */
package com.renrilin.jna.mac;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.SystemB;
import com.sun.jna.platform.unix.LibCAPI;

public final class SysctlUtil {

    private static final Logger log = LoggerFactory.getLogger(SysctlUtil.class);

    /**
     * Utility wrapper for sysctl on macosx
     */
    public static int sysctl(String name, int defaultValue) {
        // size starts at the width of a C int, telling sysctlbyname the buffer capacity; the call
        // updates it with the number of bytes written.
        LibCAPI.size_t.ByReference size = new LibCAPI.size_t.ByReference(SystemB.INT_SIZE);
        Pointer bufferPointer = new Memory(size.longValue());
        // Passing a null new value with zero length makes the call read-only; any non-zero return
        // is a failure.
        if (0 != SystemB.INSTANCE.sysctlbyname(name, bufferPointer, size, null, LibCAPI.size_t.ZERO)) {
            log.error("Failed sysctl call name: '{}', code: {}, returning default value {}", name,
                Native.getLastError(), defaultValue);
            return defaultValue;
        }
        // The value is read as an int from the start of the buffer.
        return bufferPointer.getInt(0);
    }
}
