/*
 * Runs a one-off scan of a fixed set of paths as a Callable. When V3 backup is active it posts a
 * start event, optionally walks the file system, and then optionally runs an LFV traversal of each
 * path. Only the file-system walk result is returned, and the LFV traversal results are only
 * logged per path. Dependencies come in through the package-private constructors, and the longer
 * one also accepts the file utility and walk helper.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.ScanV3StartedEvent;
import com.renrilin.engine.v3.fileactivity.V3FileChangePublisher;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.jna.win32.ReparsePointUtility;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.scan.IFileWalker;
import com.renrilin.scan.UnpersistedFileWalker;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.utils.Time;
import com.google.common.base.Stopwatch;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

public class PathScanWork implements Callable<ScanResult> {

    private static final Logger log = LoggerFactory.getLogger(PathScanWork.class, "V3E::");

    /**
     * These are the roots for both phases: the fs walk receives the whole set at once, while
     * traverseLFV iterates it path by path.
     */
    private final Set<PathV3> scanPaths;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    private final boolean shouldWalkFS;
    private final boolean shouldTraverseLFV;
    private final AgentFileUtilityService fileUtilityService;
    private final V3EngineSettingsService settingsService;
    private final LFVTraverser lfvTraverser;
    private final V3FileChangePublisher fileChangePublisher;
    private final IThrottlerService throttlerService;
    private final ScanWorkCommon scanWorkCommon;

    /**
     * Convenience constructor that creates a fresh AgentFileUtilityService and ScanWorkCommon for
     * each instance.
     */
    PathScanWork(
            Set<PathV3> scanPaths,
            boolean shouldWalkFS,
            boolean shouldTraverseLFV,
            V3EngineSettingsService settingsService,
            LFVTraverser lfvTraverser,
            AgentEventBus<IV3EngineEvent> engineEventBus,
            V3FileChangePublisher fileChangePublisher,
            IThrottlerService throttlerService
    ) {
        this(
                scanPaths,
                shouldWalkFS,
                shouldTraverseLFV,
                settingsService,
                lfvTraverser,
                engineEventBus,
                fileChangePublisher,
                throttlerService,
                new AgentFileUtilityService(),
                new ScanWorkCommon()
        );
    }

    PathScanWork(
            Set<PathV3> scanPaths,
            boolean shouldWalkFS,
            boolean shouldTraverseLFV,
            V3EngineSettingsService settingsService,
            LFVTraverser lfvTraverser,
            AgentEventBus<IV3EngineEvent> engineEventBus,
            V3FileChangePublisher fileChangePublisher,
            IThrottlerService throttlerService,
            AgentFileUtilityService fileUtilityService,
            ScanWorkCommon scanWorkCommon) {
        this.settingsService = settingsService;
        this.lfvTraverser = lfvTraverser;
        this.scanPaths = scanPaths;
        this.engineEventBus = engineEventBus;
        this.shouldWalkFS = shouldWalkFS;
        this.shouldTraverseLFV = shouldTraverseLFV;
        this.fileChangePublisher = fileChangePublisher;
        this.throttlerService = throttlerService;
        this.fileUtilityService = fileUtilityService;
        this.scanWorkCommon = scanWorkCommon;
    }

    @Override
    public ScanResult call() {
        // When V3 is inactive the scan reports SUCCESSFUL with zero files and returns before
        // publishStartEvent, so no ScanV3StartedEvent is posted for a skipped scan.
        if (!settingsService.v3ActiveForBackup()) {
            log.debug("V3 is not active, skipping scan of {}", scanPaths);
            return new ScanResult.Builder().stopReason(ScanResult.StopReason.SUCCESSFUL)
                    .numFilesScanned(0L).build();
        }
        publishStartEvent();
        ScanResult fsWalkResult;
        if (shouldWalkFS) {
            log.debug("Path scan file system walk has started. {}", this);
            fsWalkResult = fsWalk(scanPaths);
        } else {
            // A skipped walk still yields a SUCCESSFUL, zero-file result, so a non-null outcome is
            // returned even when only the LFV phase runs.
            fsWalkResult = new ScanResult.Builder().stopReason(ScanResult.StopReason.SUCCESSFUL)
                            .numFilesScanned(0L).build();
        }
        // isInterrupted only reads the flag without clearing it, so an interrupt during the walk
        // also skips the LFV phase and stays visible to the caller.
        if (shouldTraverseLFV && !Thread.currentThread().isInterrupted()) {
            log.debug("Path scan LFV traversal has started. {}", this);
            traverseLFV(scanPaths);
        } else {
            log.debug("Path scan LFV traversal has been inhibited. {}", this);
        }
        // Example: the walk scans 120 files and LFV then runs; the returned result still reports
        // 120 files, because LFV results are not merged in.
        return fsWalkResult;
    }

    void publishStartEvent() {
        // The start event carries a null plan, matching the null PlanUid that PathScanCallback
        // puts on the stopped event.
        engineEventBus.yoloPost(new ScanV3StartedEvent(null));
    }

    protected void traverseLFV(Set<PathV3> scanPaths) {
        for (PathV3 path : scanPaths) {
            // Each path is passed to the traverser as a normalized string, with one subset
            // traversal per path run in sequence and no interrupt check between them.
            String pathString = fileUtilityService.getNormalizedPathString(path);
            log.debug("Performing LFV traversal for path={}", pathString);
            final ScanResult result = lfvTraverser.subsetLFVTraversal(pathString);
            log.debug(
                    "Path scan LFV traversal phase has finished for path={}. status={} duration={} numRecords={}",
                    pathString,
                    result.getStopReason(),
                    Time.getElapsedTimeString(result.getDuration()),
                    result.getNumFilesScanned()
            );
        }
    }

    protected ScanResult fsWalk(Set<PathV3> scanPaths) {
        // The builder starts as SUCCESSFUL, and walkMultiplePaths receives it together with the
        // already started stopwatch; its result supplies the duration and counts logged below.
        final ScanResult.Builder scanResultBuilder = new ScanResult.Builder();
        scanResultBuilder.stopReason(ScanResult.StopReason.SUCCESSFUL);

        final Stopwatch sw = Stopwatch.createStarted();
        // A new walker and visitor are built on every call, so no counts carry over between runs.
        final IFileWalker fileWalker = new UnpersistedFileWalker();
        final FileScanningVisitor scanVisitor = new FileScanningVisitor(
                settingsService,
                fileUtilityService,
                fileChangePublisher,
                Optional.empty(),
                new ReparsePointUtility(new Win32JnaUtility()),
                throttlerService
        );
        final ScanResult result = scanWorkCommon.walkMultiplePaths(
                scanPaths,
                scanResultBuilder,
                sw,
                fileWalker,
                scanVisitor,
                fileUtilityService,
                log
        );
        log.debug(
                "Path scan file system walk phase has finished. status={} {} duration={} numFilesScanned={} numDirsWalked={}",
                result.getStopReason(),
                this,
                Time.getElapsedTimeString(result.getDuration()),
                result.getNumFilesScanned(),
                result.getNumDirsWalked()
        );
        return result;
    }

    @Override
    public String toString() {
        // Fills the {} placeholders in the debug lines above, listing only the paths and the LFV
        // flag.
        return Logger.processObjects(
                "scanPaths={} shouldTraverseLFV={}",
                scanPaths,
                shouldTraverseLFV
        );
    }
}
