package com.ixlatra.service.command;

import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.google.common.base.Joiner;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The SystemInfoCommand is a command that retrieves all information regarding Java (Heap/Non-Heap Memory, JVM) usage
 * as well as general operating system information.  This is done to help diagnose potential memory/GC issues that
 * can occur in the LorbeTec Engine.
 *
 */
public class SystemInfoCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(SystemInfoCommand.class);

    private static final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    private static final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

    /**
     * Generate the System Usage information provided by the SystemInfoCommand and set it as the command result.
     * This will run its entire course upon invocation and return when complete.
     */
    public void execute(CommandResult result, String... args) throws Exception {
        String jvmSearchParameter = null;
        // check for arguments given on the command line
        if (args.length == 2 && args[0].matches("(-p|--jvm-parameter)")) {
            // used to filter the input arguments of the JVM
            jvmSearchParameter = args[1];
        }
        // general system information (Platform, Arch, # CPUs, Load, Working Dir)
        final String metaInfo = this.buildSystemMetaInfo();
        // Heap/Non-Heap/Native statistics
        final String memoryInfo = this.buildMemoryUsage();
        // JVM Information (VM Name, Vendor, Version, and matching JVM parameters)
        final String jvmInfo = this.buildJVMInfo(jvmSearchParameter);
        // Sections are joined in the order system, memory, JVM. If the native memory lookup fails,
        // the memory section ends early but the JVM section still follows.
        result.setResult(metaInfo + memoryInfo + jvmInfo);
    }

    public String buildSystemMetaInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("General System Information:\n");
        sb.append("---------------------------\n");
        sb.append("Platform: ").append(osBean.getName()).append("\n");
        sb.append("Arch: ").append(osBean.getArch()).append("\n");
        sb.append("# CPUs: ").append(osBean.getAvailableProcessors()).append("\n");
        // getSystemLoadAverage returns a negative value where a load average is unavailable, and
        // that value is printed as is.
        sb.append("Load: ").append(osBean.getSystemLoadAverage()).append("\n");
        sb.append("Working Directory: ").append(System.getProperty("user.dir")).append("\n");
        sb.append("\n");
        return sb.toString();
    }

    public String buildMemoryUsage() {
        StringBuilder sb = new StringBuilder();

        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        MemoryUsage otherUsage = memoryBean.getNonHeapMemoryUsage();

        // Heap Statistics
        long init = heapUsage.getInit();
        long max = heapUsage.getMax();
        long used = heapUsage.getUsed();
        long commit = heapUsage.getCommitted();
        // Percentage of max heap. For example, 256 MB used of 1024 MB max gives 25.00. The float
        // cast avoids integer division, which would give 0 whenever used is below max.
        float percentageMaxHeap = ((float)used / max) * 100;
        sb.append("Heap Memory:\n");
        sb.append("------------\n");
        sb.append(String.format("init/max: %s/%s\n",
                                Formatter.getFileSizeString(init),
                                Formatter.getFileSizeString(max)));
        sb.append(String.format("used: %s (%.2f %% of max)\n",
                                Formatter.getFileSizeString(used),
                                percentageMaxHeap));
        sb.append(String.format("commit: %s\n",
                                Formatter.getFileSizeString(commit)));

        // Non-heap Statistics
        init = otherUsage.getInit();
        max = otherUsage.getMax();
        used = otherUsage.getUsed();
        commit = otherUsage.getCommitted();
        // The same calculation as for the heap, applied to the non-heap usage.
        float percentageMaxOther = ((float)used / max) * 100;
        sb.append("\nNon-Heap Memory:\n");
        sb.append("----------------\n");
        sb.append(String.format("init/max: %s/%s\n",
                                Formatter.getFileSizeString(init),
                                Formatter.getFileSizeString(max)));
        sb.append(String.format("used: %s (%.2f %% of max)\n",
                                Formatter.getFileSizeString(used),
                                percentageMaxOther));
        sb.append(String.format("commit: %s\n",
                                Formatter.getFileSizeString(commit)));

        // Native Statistics
        long maxDirectMemory = -1;
        // Any failure in the lookup or the call ends the memory text with an error line and no
        // native section.
        try {
            // NOTE: sun.misc is not a supported API; it is looked up reflectively to read the maximum direct memory.
            final Class<?> sunVM = Class.forName("sun.misc.VM");
            final Method directMemMethod = sunVM.getMethod("maxDirectMemory");
            // maxDirectMemory is static, so invoke takes a null receiver.
            maxDirectMemory = (Long)directMemMethod.invoke(null, (Object[])null);
        } catch (Exception e) {
            log.warn("Failed to find maxDirectMemory");
            sb.append("\n!! Error finding native memory info !!\n");
            return sb.toString();
        }
        sb.append("\nNative Memory:\n");
        sb.append("----------------\n");
        sb.append(String.format("max: %s\n", Formatter.getFileSizeString(maxDirectMemory)));
        sb.append("\n");

        return sb.toString();
    }

    private String buildJVMInfo(final String jvmSearchParam) {
        StringBuilder sb = new StringBuilder();

        sb.append("JVM Information:\n");
        sb.append("----------------\n");
        sb.append(String.format("JVM: %s %s %s\n",
                                runtimeBean.getVmName(),
                                runtimeBean.getVmVendor(),
                                runtimeBean.getVmVersion()));
        // With no search parameter, no parameter line is printed at all. Matching is a
        // case-insensitive substring test, so "xmx" matches "-Xmx1g".
        if (jvmSearchParam != null) {
            sb.append("JVM parameters: ");
            final List<String> params = runtimeBean.getInputArguments().stream()
                    .filter(x -> StringUtils.containsIgnoreCase(x, jvmSearchParam))
                    .collect(Collectors.toList());
            if (params.isEmpty()) {
                sb.append("No Match");
            } else {
                sb.append(Joiner.on(", ").join(params));
            }
        }

        return sb.toString();
    }

}
