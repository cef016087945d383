package com.renrilin.diagnostic.collectors;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;

/**
 * This Class is responsible for handling collecting vm information for diagnosis
 *
 */
public class JmxCollector {

    // Java Memory Info
    MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    // Java Classes
    ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();

    // Java Threads
    ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    // Java Runtime
    RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

    // Java JIT Info
    CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();

    // OS Info
    OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

    // GC Info (Could be multiples - e.g. old gen, eden)
    List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();

    /**
     * The version of the Java VM instance.
     * @return version string.  e.g. 1.7.0_51-b13
     */
    public String getJavaVersion() {
        // Reports the VM implementation version from the runtime bean, not the Java specification
        // version.
        return runtimeMXBean.getVmVersion();
    }

    /**
     * The operating system architecture.
     * @return name of the arch. e.g. x86_64
     */
    public String getJavaPlatformArch() {
        return operatingSystemMXBean.getArch();
    }

    public long getLoadedClassCount() {
        return classLoadingMXBean.getLoadedClassCount();
    }

    public long getThreadCount() {
        // Counts live threads, daemon and non-daemon, at the moment of the call.
        return threadMXBean.getThreadCount();
    }

    /**
     * @return Bytes of Java Heap memory current claimed by the vm.
     */
    public long getHeapSizeCurrentBytes() {
        // Committed bytes are what the JVM has reserved for the heap. Used never exceeds
        // committed, and committed never exceeds max when max is defined.
        return memoryMXBean.getHeapMemoryUsage().getCommitted();
    }

    /**
     * @return Bytes of maximum possible Java Heap memory.
     */
    public long getHeapSizeMaxBytes() {
        // Max is -1 when the heap limit is undefined.
        return memoryMXBean.getHeapMemoryUsage().getMax();
    }

    /**
     * @return Bytes of actually used java heap memory.
     */
    public long getHeapSizeUsedBytes() {
        return memoryMXBean.getHeapMemoryUsage().getUsed();
    }

    public long getNonHeapSizeCurrentBytes() {
        return memoryMXBean.getNonHeapMemoryUsage().getCommitted();
    }

    public long getNonHeapSizeMaxBytes() {
        // Like the heap figure, this is -1 when no non-heap limit is defined.
        return memoryMXBean.getNonHeapMemoryUsage().getMax();
    }

    public long getNonHeapSizeUsedBytes() {
        return memoryMXBean.getNonHeapMemoryUsage().getUsed();
    }

    public long getObjectsRequiringFinalization() {
        // An approximate count from the JVM that can change between calls.
        return memoryMXBean.getObjectPendingFinalizationCount();
    }

    /**
     * @return count of GC's performed.  This may spread accross multiple garbage collectors.
     */
    public long getGCCount() {
        // Sums each collector's cumulative count since JVM start. For example, 40 young plus 3 old
        // collections gives 43.
        return garbageCollectorMXBeans.stream()
            .map(GarbageCollectorMXBean::getCollectionCount)
            .mapToLong(Long::longValue)
            .sum();
    }

    /**
     * @return GC time in millis.  This may spread accross multiple garbage collectors.
     */
    public long getGCTimeMillis() {
        // Each collector reports approximate accumulated elapsed milliseconds, and the values are
        // summed. For example, 120 ms plus 80 ms gives 200.
        return garbageCollectorMXBeans.stream()
            .map(GarbageCollectorMXBean::getCollectionTime)
            .mapToLong(Long::longValue)
            .sum();
    }

    public long getPeakThreadCount() {
        // Highest live thread count since JVM start or since the peak was last reset.
        return threadMXBean.getPeakThreadCount();
    }

    /**
     * @return Number of millis spent compiling code via the JIT.
     */
    public long getJITCompileTimeMillis() {
        // Cumulative milliseconds. The JVM throws UnsupportedOperationException when compilation
        // time monitoring is unsupported.
        return compilationMXBean.getTotalCompilationTime();
    }

}
