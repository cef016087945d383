package com.renrilin.diagnostic.collectors;

import com.renrilin.diagnostic.CpuTime;
import com.renrilin.diagnostic.DiskPartition;
import com.renrilin.diagnostic.FileSystem;
import com.renrilin.diagnostic.PhysicalDisk;
import com.renrilin.diagnostic.ProcessDiagnostics;
import com.renrilin.diagnostic.TopProcess;

import java.util.Collections;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.CentralProcessor.TickType;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Collects device and agent process information for diagnosis, through oshi.
 */
public class OshiCollector {

    private static final int TOP_PROCESS_COUNT = 10;

    /**
     * What system CPU load is measured against: the agent's start, the OS boot, or the last
     * updateRecentStatistics call.
     */
    public enum SystemLoadComparison {
        AGENT_START,
        OS_BOOT,
        RECENT
    }

    private final SystemInfo systemInfo = new SystemInfo();
    private final HardwareAbstractionLayer hal = systemInfo.getHardware();
    private final OperatingSystem os = systemInfo.getOperatingSystem();
    private final CentralProcessor processor = hal.getProcessor();

    private final long[] agentStartTicks = processor.getSystemCpuLoadTicks();
    private volatile long[] recentTicks = agentStartTicks;

    public String getComputerSerialNumber() {
        return hal.getComputerSystem().getSerialNumber();
    }

    public void updateRecentStatistics() {
        recentTicks = processor.getSystemCpuLoadTicks();
    }

    public ProcessDiagnostics getAgentProcessDiagnostics() {
        OSProcess p = os.getProcess(os.getProcessId());
        long upTime = Math.max(1, p.getUpTime());
        return new ProcessDiagnostics(p.getProcessID(), p.getResidentSetSize(), p.getUpTime(), p.getVirtualSize(),
                p.getThreadCount(), p.getOpenFiles(), p.getBitness(), p.getPriority(),
                p.getCurrentWorkingDirectory(), 100f * p.getUserTime() / upTime, 100f * p.getKernelTime() / upTime,
                p.getBytesRead(), p.getBytesWritten(), p.getUser(), p.getGroup());
    }

    public String getCpuModel() {
        return processor.getProcessorIdentifier().getName();
    }

    public String getOSBuild() {
        return os.getVersionInfo().toString();
    }

    public long getUptimeMillis() {
        return os.getSystemUptime() * 1000L;
    }

    public long getProcessCount() {
        return os.getProcessCount();
    }

    public long getThreadCount() {
        return os.getThreadCount();
    }

    public int getOSBitness() {
        return os.getBitness();
    }

    public long getTotalMemoryBytes() {
        return hal.getMemory().getTotal();
    }

    public long getAvailableMemoryBytes() {
        return hal.getMemory().getAvailable();
    }

    public long getTotalSwapBytes() {
        return hal.getMemory().getVirtualMemory().getSwapTotal();
    }

    public long getAvailableSwapBytes() {
        GlobalMemory memory = hal.getMemory();
        return memory.getVirtualMemory().getSwapTotal() - memory.getVirtualMemory().getSwapUsed();
    }

    public long getCPUInterrupts() {
        return processor.getInterrupts();
    }

    public long getCPUContextSwitches() {
        return processor.getContextSwitches();
    }

    /**
     * The share of CPU time spent in each state since the comparison point, in percent.
     */
    public List<CpuTime> getSystemLoad(SystemLoadComparison comparison) {
        long[] now = processor.getSystemCpuLoadTicks();
        long[] since = switch (comparison) {
            case AGENT_START -> agentStartTicks;
            case OS_BOOT -> new long[now.length];
            case RECENT -> recentTicks;
        };
        long total = 0;
        for (int i = 0; i < now.length; i++) {
            total += now[i] - since[i];
        }
        if (total <= 0) {
            return Collections.singletonList(new CpuTime(0, 0, 0, 0, 0, 0, 0, 0));
        }
        return Collections.singletonList(new CpuTime(share(now, since, TickType.USER, total),
                share(now, since, TickType.NICE, total), share(now, since, TickType.SYSTEM, total),
                share(now, since, TickType.IDLE, total), share(now, since, TickType.IOWAIT, total),
                share(now, since, TickType.IRQ, total), share(now, since, TickType.SOFTIRQ, total),
                share(now, since, TickType.STEAL, total)));
    }

    private static float share(long[] now, long[] since, TickType type, long total) {
        int i = type.getIndex();
        return 100f * (now[i] - since[i]) / total;
    }

    public List<TopProcess> getTopProcesses() {
        long totalMemory = Math.max(1, hal.getMemory().getTotal());
        return os.getProcesses(OperatingSystem.ProcessFiltering.ALL_PROCESSES, OperatingSystem.ProcessSorting.CPU_DESC,
                TOP_PROCESS_COUNT).stream().map(p -> {
                    long upTime = Math.max(1, p.getUpTime());
                    return new TopProcess(p.getProcessID(), 100f * p.getUserTime() / upTime,
                            100f * p.getKernelTime() / upTime, 100f * p.getResidentSetSize() / totalMemory,
                            p.getVirtualSize(), p.getResidentSetSize(), p.getName());
                }).toList();
    }

    public List<PhysicalDisk> getPhysicalDisks() {
        return hal.getDiskStores().stream().map(d -> new PhysicalDisk(d.getModel(), d.getSerial(), d.getSize(),
                d.getReads(), d.getReadBytes(), d.getWrites(), d.getWriteBytes(), d.getTransferTime(),
                d.getCurrentQueueLength(),
                d.getPartitions().stream().map(p -> new DiskPartition(p.getIdentification(), p.getName(), p.getType(),
                        p.getSize(), p.getMountPoint())).toList())).toList();
    }

    public List<FileSystem> getFileSystems() {
        return os.getFileSystem().getFileStores().stream().map(f -> new FileSystem(f.getName(), f.getVolume(),
                f.getLogicalVolume(), f.getLabel(), f.getMount(), f.getDescription(), f.getType(), f.getOptions(),
                f.getFreeSpace(), f.getUsableSpace(), f.getTotalSpace(), f.getFreeInodes(), f.getTotalInodes()))
                .toList();
    }
}
