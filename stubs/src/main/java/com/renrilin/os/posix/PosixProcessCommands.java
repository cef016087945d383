// Stand-in for the vendor's POSIX process binding, written from its callers: the ids and the open files limit of this process, read through the JDK.
package com.renrilin.os.posix;

import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.security.auth.module.UnixSystem;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public final class PosixProcessCommands {

    private PosixProcessCommands() {
    }

    public static long getuid() {
        return new UnixSystem().getUid();
    }

    public static long getgid() {
        return new UnixSystem().getGid();
    }

    public static long getpid() {
        return ProcessHandle.current().pid();
    }

    /**
     * The limit on open file descriptors; null where the JVM cannot tell.
     */
    public static Long getOpenFilesLimit() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        return os instanceof UnixOperatingSystemMXBean unix ? unix.getMaxFileDescriptorCount() : null;
    }
}
