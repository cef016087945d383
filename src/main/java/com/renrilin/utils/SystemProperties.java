package com.renrilin.utils;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.TypedProperty;

/**
 * The running JVM and the machine it runs on: the operating system, the install type, the JVM's
 * memory, and the system properties the service reads and sets. Sets "os.code" to the code of the OS.
 */
public class SystemProperties {

    private static final Logger log = LoggerFactory.getLogger(SystemProperties.class);

    private static final String DEV_ENV = "c42.dev";

    private static final Os OS = detectOs(System.getProperty("os.name", ""));

    static {
        System.setProperty("os.code", OS.getCode());
    }

    private static Os detectOs(final String osName) {
        final String name = osName.toLowerCase();
        if (name.startsWith("windows")) {
            return Os.Windows;
        } else if (name.startsWith("mac")) {
            return Os.Macintosh;
        } else if (name.startsWith("linux")) {
            return Os.Linux;
        }
        return Os.Other;
    }

    public static Os getOs() {
        return OS;
    }

    public static boolean isOs(final Os os) {
        return OS == os;
    }

    public static boolean isOsIn(final Os... oses) {
        return Arrays.asList(oses).contains(OS);
    }

    /** Windows 7 is Windows version 6.1. */
    public static boolean isOsVersionWindows7OrGreater() {
        if (OS != Os.Windows) {
            return false;
        }
        final String[] v = System.getProperty("os.version", "0").split("\\.");
        final int major = parseInt(v[0]);
        final int minor = v.length > 1 ? parseInt(v[1]) : 0;
        return major > 6 || (major == 6 && minor >= 1);
    }

    public static boolean isArch64bit() {
        return System.getProperty("os.arch", "").contains("64");
    }

    /** Installed for all users: running as root, or as SYSTEM on Windows. */
    public static boolean isRootInstall() {
        final String user = getUserName();
        return OS == Os.Windows ? "SYSTEM".equalsIgnoreCase(user) || user.endsWith("$") : "root".equals(user);
    }

    /** A development or test install, marked by the system property c42.dev=true. */
    public static boolean isDevEnv() {
        return Boolean.getBoolean(DEV_ENV);
    }

    public static String getUserName() {
        return System.getProperty("user.name", "");
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    public static String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String getOptional(final String name) {
        return System.getProperty(name);
    }

    public static long getOptionalLong(final String name, final long defaultValue) {
        final String value = System.getProperty(name);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public static boolean getOptionalBoolean(final String name, final boolean defaultValue) {
        final String value = System.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** Sets a system property; a null value removes it. */
    public static void setProperty(final String name, final String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    public static void setProperty(final TypedProperty<?> property, final Object value) {
        setProperty(property.getPropertyName(), value == null ? null : value.toString());
    }

    public static String getOsDetails() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
    }

    public static String getJvmDetails() {
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.version") + " ("
                + System.getProperty("java.vendor") + ", " + System.getProperty("java.home") + ")";
    }

    public static String getMemoryDetails() {
        final Runtime rt = Runtime.getRuntime();
        return "max=" + Formatter.getFileSizeString(rt.maxMemory()) + ", total=" + Formatter.getFileSizeString(rt.totalMemory())
                + ", free=" + Formatter.getFileSizeString(rt.freeMemory()) + ", used="
                + Formatter.getFileSizeString(rt.totalMemory() - rt.freeMemory()) + ", processors=" + rt.availableProcessors();
    }

    public static void logMemory(final String prefix, final Level level) {
        log.log(level, "{}MEMORY: {}", prefix.isEmpty() ? "" : prefix + " ", getMemoryDetails());
    }

    /** Runs the garbage collector, logging the memory before and after. */
    public static void gc(final String reason) {
        log.debug("GC by {}, before: {}", reason, getMemoryDetails());
        System.gc();
        log.debug("GC by {}, after: {}", reason, getMemoryDetails());
    }

    public static void logEnvironment(final Level level) {
        log.log(level, "OS = {}", getOsDetails());
        log.log(level, "JVM = {}", getJvmDetails());
        log.log(level, "JVM args = {}", ManagementFactory.getRuntimeMXBean().getInputArguments());
        log.log(level, "User = {}, home = {}, root install = {}", getUserName(), getUserHome(), isRootInstall());
        log.log(level, "Working dir = {}, temp dir = {}", System.getProperty("user.dir"), getTempDir());
    }

    /** Logs every system property, sorted by name. */
    public static void dumpProperties(final Logger logger) {
        final Properties props = System.getProperties();
        final Map<String, String> sorted = new TreeMap<>();
        for (String name : props.stringPropertyNames()) {
            sorted.put(name, props.getProperty(name));
        }
        sorted.forEach((name, value) -> logger.info("  {}={}", name, value));
    }

    private static int parseInt(final String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
