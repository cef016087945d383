/*
 * Runs a diagnostic of the native and JNA-backed libraries when invoked with the "native" action,
 * returning one status line per library. execute checks the first argument, then joins the outputs
 * of four private test methods in a fixed order: POSIX process calls, MD5, CPNative, then the
 * macOS proxy configuration. Each test catches Throwable itself, so a missing native library or a
 * linkage error becomes a "FAILED: ..." line instead of ending the command, and the failure is
 * also logged with its stack trace. A test whose platform does not apply reports SUCCESS with a
 * note and makes no native call.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CPNative;
import com.renrilin.os.ICPNative;
import com.renrilin.os.mac.proxy.MacProxyAutoConfig;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.concurrent.atomic.AtomicBoolean;

public class TestCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(TestCommand.class);

    public TestCommand() {
        // empty
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // A missing or blank first argument is a usage error; nothing else is checked before the
        // action is matched.
        if (args.length <= 0 || !LangUtils.hasValue(args[0])) {
            result.setUsageError();
            return;
        }

        // Any action other than "native" leaves the result untouched, because there is no else
        // branch.
        final String action = args[0].trim().toLowerCase();
        if (action.equalsIgnoreCase(Action.NATIVE)) {
            // Concatenation calls the tests left to right, so their lines appear in this order,
            // and the Object returns are turned into text along the way.
            final String buffer = testJavaToUnix() + testMD5() + testCPNative() + testMacProxyAutoConfig();
            result.setResult(buffer);
        }
    }

    ///////////////////////////
    // tests below
    ///////////////////////////

    /*
       Tests the CPNative library: starts and stops the user activity watcher and,
       on macOS and Windows, also reads the battery and metered network state.
     */
    private Object testCPNative() {
        AtomicBoolean isPresent = new AtomicBoolean(false);
        // The handler is registered before the watcher starts, so any state change reported
        // between start and stop reaches it.
        ICPNative.ActivityStateChangedHandler nsNotificationHandler = isPresent::set;
        // try-with-resources closes the CPNative instance on every path, including the returns
        // inside the block and any thrown error.
        try (CPNative cpnative = new CPNative()) {
            cpnative.setUserActivityStateChangedHandler(nsNotificationHandler);
            cpnative.startUserActivityWatcher();
            cpnative.stopUserActivityWatcher();

            // Battery and metered-network queries are made only on macOS and Windows; other
            // systems get the shorter success line.
            if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows)) {
                final boolean isRunningOnBattery = cpnative.isRunningOnBattery();
                final int batteryCharge = cpnative.getBatteryCharge();
                final boolean isMeteredNetwork = cpnative.isMeteredNetwork();
                return "SUCCESS: cpnative UAW successfully used, { runningOnBattery:" + isRunningOnBattery + ", batteryCharge:" + batteryCharge + ", isMeteredNetwork:" + isMeteredNetwork
                    + " }\n";
            } else {
                return "SUCCESS: cpnative UAW successfully used\n";
            }
        } catch (Throwable e) {
            log.warn("FAILED to use cpnative library", e);
            return "FAILED: cpnative library failed with " + e.getMessage() + "\n";
        }
    }

    /**
     * Tests the MD5 library by computing the checksum of a fixed string.
     */
    private Object testMD5() {
        try {
            // getBytes uses the platform charset, but this all-digit string encodes to the same
            // bytes in common charsets, so a working library prints the same hex checksum on each
            // run.
            final byte[] bytes = MD5Digest.generateChecksum("12341234".getBytes()).array();
            final ByteArray byteArray = new ByteArray(bytes);
            return "SUCCESS: md5 library returned checksum=" + byteArray.asHex() + "\n";
        } catch (Throwable e) {
            log.warn("FAILED to use md5 library", e);
            return "FAILED: md5 library failed with " + e.getMessage() + "\n";
        }
    }

    /**
     * Inspects some uid/gid stuff with JNA for macOS and Linux.
     */
    private String testJavaToUnix() {
        try {
            if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux)) {
                final long uid = PosixProcessCommands.getuid();
                final long gid = PosixProcessCommands.getgid();
                final long pid = PosixProcessCommands.getpid();
                // The limit is boxed, so a null return would show as "null" in the result text.
                final Long rlimit = PosixProcessCommands.getOpenFilesLimit();
                final FileUtilityService fuService = new FileUtilityService();
                fuService.lstat(fuService.newFile(".")); // also exercise a JNA file call
                return "SUCCESS: jtux results are { uid:" + uid + ", gid:" + gid + ", pid:" + pid + ", rlimit.cur:" + rlimit + " }\n";
            } else {
                // On other systems no POSIX call is made and the test still reports success.
                return "SUCCESS: No POSIX JNA commands defined for " + SystemProperties.getOs() + "\n";
            }
        } catch (Throwable e) {
            log.warn("FAILED to use JNA library", e);
            return "FAILED: JNA failed with " + e.getMessage() + "\n";
        }

    }

    private String testMacProxyAutoConfig() {
        try {
            if (!SystemProperties.isOs(Os.Macintosh)) {
                // The proxy lookup applies only on macOS; elsewhere the test reports success
                // without calling native code.
                return "SUCCESS: Not on macOS.";
            }
            MacProxyAutoConfig proxyAutoConfig = new MacProxyAutoConfig();
            return "SUCCESS: MacProxyAutoConfig results are { " + proxyAutoConfig.getProxyAutoConfigUrl() + "}\n";
        } catch (Throwable e) {
            log.warn("FAILED to use MacProxyAutoConfig", e);
            return "FAILED: MacProxyAutoConfig failed with " + e.getMessage() + "\n";
        }

    }

    /**
     * Action names accepted as the first argument; execute compares them case-insensitively.
     */
    public interface Action {
        String NATIVE = "native";

    }

}
