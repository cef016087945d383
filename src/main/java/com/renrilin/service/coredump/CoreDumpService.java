/*
 * Deletes old macOS core dumps, keeping only the newest one among those tied to recorded process
 * IDs. The service registers on the system event bus at startup and cleans up when a
 * ServiceReadyEvent arrives, on macOS only. Process IDs are kept in universal storage as one
 * comma-separated string. Each cleanup reads them and deletes every /cores/core.<pid> file for
 * those IDs except the most recently modified. It then saves the kept ID plus the current process
 * ID. Files whose extension is not a stored ID are never touched.
 */
package com.renrilin.service.coredump;

import com.ixlatra.service.event.ServiceReadyEvent;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.FileUtilsService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Singleton;

import java.io.File;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.jetbrains.annotations.NotNull;

@Singleton
public class CoreDumpService extends AbstractIdleService implements IUniversalService {

    private static final Logger log = LoggerFactory.getLogger(CoreDumpService.class, "CoreDumpService:: ");


    // -----------------------------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------------------------
    private static final String CPS_PID_LIST_PROPERTY_NAME = "cps_pid_list";
    /**
     * Only files named core.* in this directory are scanned, and their extension is read as the
     * process ID, e.g. core.4021 belongs to PID 4021.
     */
    private static final String MAC_CORE_DUMPS_DIR = "/cores/";

    // -----------------------------------------------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------------------------------------------
    private final UniversalStorageService universalStorageService;
    private final EventBus systemEventBus;
    private final FileUtilityService fileUtilityService;
    private final RuntimeMXBean runtimeMXBean;
    private final FileUtilsService fileUtilsService;

    // -----------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------
    @Inject
    CoreDumpService(UniversalStorageService universalStorageService, EventBus systemEventBus, FileUtilityService fileUtilityService,
                    RuntimeMXBean runtimeMXBean, FileUtilsService fileUtilsService) {
        this.universalStorageService = universalStorageService;
        this.systemEventBus = systemEventBus;
        this.fileUtilityService = fileUtilityService;
        this.runtimeMXBean = runtimeMXBean;
        this.fileUtilsService = fileUtilsService;
    }

    // -----------------------------------------------------------------------------------------------------------
    // AbstractIdleService
    // -----------------------------------------------------------------------------------------------------------
    @Override
    protected void startUp() {
        final Stopwatch sw = Stopwatch.createStarted();

        // Registering makes Guava call the @Subscribe handler for each ServiceReadyEvent posted to
        // this bus; without it no cleanup ever runs.
        systemEventBus.register(this);

        log.info("STARTED in {}", sw);
    }

    @Override
    protected void shutDown() {
        final Stopwatch sw = Stopwatch.createStarted();

        // Stops further cleanups; Guava's unregister throws if this object was never registered.
        systemEventBus.unregister(this);

        log.info("STOPPED in {}", sw);
    }

    // -----------------------------------------------------------------------------------------------------------
    // Implementation
    // -----------------------------------------------------------------------------------------------------------
    @Subscribe
    public void handleCoreDumpCleanup(ServiceReadyEvent event) {
        // Runs on every ServiceReadyEvent posted to the bus; on any OS other than macOS it only
        // logs.
        Os os = SystemProperties.getOs();

        if (os == Os.Macintosh) {
            performMacOsCoreDumpCleanup();
        } else {
            log.debug("Skipped core dump cleanup on non-MacOS system.");
        }
    }

    protected void performMacOsCoreDumpCleanup() {
        String pid = null;
        try {
            // RuntimeMXBean names usually take the form pid@host, so 4021@myhost yields 4021; a
            // name without @ yields the whole name.
            pid = runtimeMXBean.getName().split("@")[0];
        } catch (ArrayIndexOutOfBoundsException ex) {
            // pid stays null, so the cleanup still runs but this run's PID is not recorded.
            log.error("Unable to determine new process ID for CPS.");
        }

        processCoreDumps(pid, fileUtilityService.newFile(MAC_CORE_DUMPS_DIR));
    }

    /**
     * The directory is a parameter, so this method works on any directory passed in, not just
     * /cores/.
     */
    protected void processCoreDumps(String pid, File coreDumpsDir) {
        // Must be mutable: removeAllButLastCoreDump clears and refills it, and the finally block
        // appends to it.
        List<String> pidList = getPidList();
        List<File> coreDumps = getCoreDumps(coreDumpsDir);

        try {
            // If this throws before the list is cleared, pidList still holds every stored ID, and
            // the current ID is appended to all of them.
            removeAllButLastCoreDump(pidList, coreDumps);
        } catch (Exception e) {
            log.debug("Error attempting to process core dumps: {}", e);
        } finally {
            // Runs after failures too, so the current PID is saved whenever it is known.
            if (pid != null) {
                pidList.add(pid);
                savePidList(pidList);
            }
        }
    }

    /**
     * Relies on coreDumps being sorted newest first: the first file whose extension is a stored
     * PID is kept and every later match is deleted. Example: stored 101,202 with files core.101
     * newest, core.303, then core.202 oldest; core.101 is kept, core.303 is skipped, core.202 is
     * deleted, and the list becomes [101].
     */
    private void removeAllButLastCoreDump(List<String> pidList, List<File> coreDumps) {
        String latestCoreDumpPid = null;
        for (Iterator<File> i = coreDumps.iterator(); i.hasNext(); ) {
            File currentCoreDump = i.next();
            String currentCoreDumpPid = FilenameUtils.getExtension(currentCoreDump.getName());

            if (pidList.contains(currentCoreDumpPid)) {
                // Once a dump is kept, any later match is deleted, even one with the same PID as
                // the kept dump.
                if (latestCoreDumpPid != null) {
                    log.debug("Removing core dump ({}) corresponding to PID {}.", currentCoreDump.getAbsolutePath(), currentCoreDumpPid);
                    fileUtilsService.deleteQuietly(currentCoreDump);
                } else {
                    latestCoreDumpPid = currentCoreDumpPid;
                    log.debug("Kept core dump ({}) corresponding to PID {}, because it was the latest one.", currentCoreDump.getAbsolutePath(), currentCoreDumpPid);
                }
            }
        }
        // All other IDs are dropped, either because their dumps were just deleted or because none
        // exist, which keeps the stored list from growing.
        pidList.clear();
        if (latestCoreDumpPid != null) {
            pidList.add(latestCoreDumpPid);
        }
    }

    private List<File> getCoreDumps(File coreDumpsDir) {
        // Copied into an ArrayList so it can be sorted whatever collection listFiles returns.
        List<File> coreDumps = new ArrayList<>(fileUtilsService.listFiles(coreDumpsDir, new WildcardFileFilter("core.*")));
        // Newest first, the order removeAllButLastCoreDump needs to keep the latest dump.
        coreDumps.sort(LastModifiedFileComparator.LASTMODIFIED_REVERSE);

        return coreDumps;
    }

    private List<String> getPidList() {
        List<String> pidList = new ArrayList<>();
        // The value is a comma-separated string in the format savePidList writes.
        Optional<String> cpsPidList = universalStorageService.getPropertyString(CPS_PID_LIST_PROPERTY_NAME);

        if (cpsPidList.isPresent()) {
            String[] pidArray = cpsPidList.get().split(",");
            // Copied into the ArrayList instead of returning Arrays.asList, because that
            // fixed-size list would reject the later clear and add calls.
            pidList.addAll(Arrays.asList(pidArray));
        }

        log.debug("Retrieved PID list: {}", String.join(",", pidList));

        return pidList;
    }

    protected void savePidList(@NotNull List<String> pidList) {
        log.debug("Saving PID list: {}", String.join(",", pidList));
        // Overwrites the whole stored value, e.g. [101, 4021] is stored as 101,4021.
        universalStorageService.setPropertyString(CPS_PID_LIST_PROPERTY_NAME, String.join(",", pidList));
    }
}
