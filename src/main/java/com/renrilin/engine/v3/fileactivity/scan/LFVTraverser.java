package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.diag.scan.ActiveScanStatus;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.fileactivity.BackupSessionTagUtil;
import com.renrilin.engine.v3.fileactivity.FileActivityHandler;
import com.renrilin.engine.v3.localstorage.BackupSessionTag;
import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.scan.ScanInterruptedException;
import com.renrilin.service.plan.PlanType;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Component which traverses the local file view, processing the entries as it traverses. Supports saving the traversal
 * state and resuming the traversal from this state.
 * <p>
 * LFV Traverser will do several things as appropriate when it traverses its entries:
 * <ul>
 * <li>Check whether the traversal is resumable. If not resumable, start from the beginning.
 * <li>Traverse through the entries and for each entry:
 * <ol>
 * <li>Obtain the plans which the entry applies to
 * <li>Prune entries which are no longer of interest
 * <li>Process the event for paths which no longer exist
 * </ol>
 * </ul>
 */
public class LFVTraverser {
    private static final Logger log = LoggerFactory.getLogger(LFVTraverser.class, "V3E::");

    private final IPlanNetworkService planNetworkService;
    private final V3EngineSettingsService settingsService;
    private final ILocalStorageService localStorageService;
    private final FileActivityHandler activityHandler;
    private final IThrottlerInstance throttler;
    private final FileUtilityService fileUtilityService;
    private final ActiveScanStatus activeScanStatus;

    // This doesn't appear to be important exactly, but need to guarantee forward progress.
    static final int PERSIST_INTERVAL = 1000;

    /**
     * Inject all dependencies needed to run LFV traversal
     *
     * @param planNetworkService
     * @param settingsService
     * @param localStorageService
     * @param activityHandler
     * @param fileUtilityService
     * @param throttlerService
     * @param activeScanStatus
     */
    public LFVTraverser(IPlanNetworkService planNetworkService,
                        V3EngineSettingsService settingsService,
                        ILocalStorageService localStorageService,
                        FileActivityHandler activityHandler,
                        FileUtilityService fileUtilityService,
                        IThrottlerService throttlerService,
                        ActiveScanStatus activeScanStatus) {
        this.planNetworkService = planNetworkService;
        this.settingsService = settingsService;
        this.localStorageService = localStorageService;
        this.activityHandler = activityHandler;
        this.fileUtilityService = fileUtilityService;
        this.activeScanStatus = activeScanStatus;
        // The backup throttler instance is used, so LFV traversal is paced together with backup
        // work.
        this.throttler = throttlerService.getBackupThrottlerInstance();
    }

    /**
     * Execute LFV traversal operation. Processes the LFV, using the ILocalFileViewIterator, and adds the records to the
     * diffs for any plans of interest.
     * <p/>
     * Scheduled LFV Traversal resumes from the persisted resume point when possible, and records the path selection
     * hash on successful completion.
     *
     * @param planUid
     * @param shouldInhibitResume whether to start from the beginning even if a resume point is available
     * @param pathSelectionHash the current hashValue of the user's backup selections.
     * @return the result of the traversal
     */
    ScanResult scheduledLFVTraversal(final PlanUid planUid, boolean shouldInhibitResume, @Nullable MD5Value pathSelectionHash) {
        final Stopwatch sw = Stopwatch.createStarted();
        final AtomicLong numPrunedEntries = new AtomicLong(0);
        final AtomicLong lfvPathsProcessed = new AtomicLong(0);
        log.info("LFV traversal requested for planUid={} shouldInhibitResume={}", planUid, shouldInhibitResume);

        // Validate the active scan state
        final PrepResult prepareResult = prepareForTraverseStart(planUid, pathSelectionHash);
        final boolean canResume = prepareResult.canResume;
        final boolean pathSelectionChanged = prepareResult.pathSelectionChanged;

        // This snapshot is taken once per run, so backup plans or settings changed during the
        // traversal are not seen until the next run.
        final LFVPruningData lfvPruningData = new LFVPruningData(
            settingsService.v3ActiveForBackup(), planNetworkService.getAllPlanUids(PlanType.BACKUP));

        // A null prefix iterates the whole LFV.
        try (ILocalFilePathIterator iter = localStorageService.localFileViewGetPathIterator(null)) {

            // An explicit inhibit always wins, even when preparation reported that a resume is
            // possible.
            if (shouldInhibitResume || !canResume) {
                log.info("Starting traversal from beginning of LFV. pathSelectionChanged={}", pathSelectionChanged);
                iter.seekToStart();
            } else {
                LocalStorageResult<String> maybeBaseDir = localStorageService.scanPeekPathTodo();
                if (maybeBaseDir.isPresent()) {
                    final String baseDir = maybeBaseDir.get();
                    log.info("Resuming LFV traversal. resumePath={}, pathSelectionChanged={}", baseDir, pathSelectionChanged);
                    iter.seekToPath(baseDir);
                } else {
                    /* Path TODO entry not found, start from the beginning TODO: Consider detecting incomplete traversals */
                    log.info(
                        "Unable to find resume point, starting LFV traversal from beginning. pathSelectionChanged={}",
                        pathSelectionChanged);
                    iter.seekToStart();
                }
            }

            // Lock used to synchronize the entire LFV traversal against any other concurrent file activity updates
            final ReentrantLock lock = localStorageService.getLock();
            while (iter.valid()) {
                final Optional<ScanResult> maybeResult = processLFVRecord(iter, lfvPathsProcessed, numPrunedEntries,
                    pathSelectionChanged, lock, Optional.of(lfvPruningData));
                // When we get a result, short-circuit out of any further processing
                if (maybeResult.isPresent()) {
                    return maybeResult.get();
                }
            }
        } catch (ScanInterruptedException sie) {
            log.info("LFV traversal stopped due to interruption.  Pruned {} of {} paths (incomplete). currentPath={}",
                numPrunedEntries, lfvPathsProcessed, sie.getCurrentPath());
            // The active scan state is left in place on interruption, so the next scheduled run
            // can resume from the last persisted path if the selection hash is unchanged.
            return new ScanResult.Builder()
                .numFilesScanned(lfvPathsProcessed.get())
                .stopReason(ScanResult.StopReason.INTERRUPTED)
                .duration(sw.elapsed(TimeUnit.MILLISECONDS))
                .build();
        } catch (Throwable t) {
            // Clear out any previous active scan state, so that subsequent operations may restart the
            // task.
            log.warn("Failed to traverse LFV", t);
            // Clearing the active scan means the next scheduled run cannot resume and restarts
            // from the beginning of the LFV.
            localStorageService.engineStateClearActiveScan(activeScanStatus);
            return new ScanResult.Builder()
                .numFilesScanned(lfvPathsProcessed.get())
                .stopReason(ScanResult.StopReason.ERROR)
                .duration(sw.elapsed(TimeUnit.MILLISECONDS))
                .build();
        }
        log.info("LFV traversal COMPLETE: Pruned {} of {} paths", numPrunedEntries, lfvPathsProcessed);
        log.debug("Clearing active scan because plan scan finished without interruption.");
        // Only an uninterrupted, error-free run reaches this point. The recorded hash becomes the
        // reference that prepareForTraverseStart compares against when no LFV_TRAVERSE scan is
        // active. A null hash is recorded as given, and it later reads back as changed.
        localStorageService.engineStateClearActiveScan(activeScanStatus);
        final EngineLFVTraversalData lfvTraversalData = new EngineLFVTraversalData(pathSelectionHash,
            Time.getNowInMillis());
        log.debug("Recording successful completion of LFV traversal, lfvTraversalData={}", lfvTraversalData);
        localStorageService.engineStateLFVTraversalDataPut(lfvTraversalData);
        return new ScanResult.Builder()
            .stopReason(ScanResult.StopReason.SUCCESSFUL)
            .numFilesScanned(lfvPathsProcessed.get())
            .duration(sw.elapsed(TimeUnit.MILLISECONDS))
            .build();
    }

    /**
     * Execute LFV traversal operation. Processes the LFV, using the ILocalFileViewIterator, and adds the records to the
     * diffs for any plans of interest. Performs traversal based on provided path prefix(otherwise full traversal).
     * <p/>
     */
    ScanResult subsetLFVTraversal(String pathPrefix) {
        final Stopwatch sw = Stopwatch.createStarted();
        final AtomicLong numPrunedEntries = new AtomicLong(0);
        final AtomicLong lfvPathsProcessed = new AtomicLong(0);
        log.debug("LFV Traversal has been started for path prefix={}", pathPrefix);

        try (ILocalFilePathIterator iter = localStorageService.localFileViewGetPathIterator(pathPrefix)) {
            // The subset run never calls prepareForTraverseStart and never re-evaluates plan
            // interest or pruning data. It still clears the active scan state when it finishes or
            // fails.
            iter.seekToStart();

            // Lock used to synchronize the entire LFV traversal against any other concurrent file activity updates
            final ReentrantLock lock = localStorageService.getLock();
            while (iter.valid()) {
                final Optional<ScanResult> maybeResult = processLFVRecord(iter, lfvPathsProcessed, numPrunedEntries,
                    false, lock);
                // When we get a result, short-circuit out of any further processing
                if (maybeResult.isPresent()) {
                    return maybeResult.get();
                }
            }
        } catch (ScanInterruptedException sie) {
            log.debug("LFV traversal stopped due to interruption.  Pruned {} of {} paths (incomplete). currentPath={}",
                numPrunedEntries, lfvPathsProcessed, sie.getCurrentPath());
            return new ScanResult.Builder()
                .numFilesScanned(lfvPathsProcessed.get())
                .stopReason(ScanResult.StopReason.INTERRUPTED)
                .duration(sw.elapsed(TimeUnit.MILLISECONDS))
                .build();
        } catch (Throwable t) {
            // Clear out any previous active scan state, so that subsequent operations may restart the
            // task.
            log.warn("Failed to traverse LFV", t);
            localStorageService.engineStateClearActiveScan(activeScanStatus);
            return new ScanResult.Builder()
                .numFilesScanned(lfvPathsProcessed.get())
                .stopReason(ScanResult.StopReason.ERROR)
                .duration(sw.elapsed(TimeUnit.MILLISECONDS))
                .build();
        }
        log.debug("LFV traversal COMPLETE: Pruned {} of {} paths", numPrunedEntries, lfvPathsProcessed);
        log.debug("Clearing active scan because plan scan finished without interruption.");
        localStorageService.engineStateClearActiveScan(activeScanStatus);
        return new ScanResult.Builder()
            .stopReason(ScanResult.StopReason.SUCCESSFUL)
            .numFilesScanned(lfvPathsProcessed.get())
            .duration(sw.elapsed(TimeUnit.MILLISECONDS))
            .build();
    }

    /**
     * Prepare for LFV traversal start or resume.
     *
     * @param planUid
     * @param currentPathSelectionHash the current hashValue of the user's backup selections
     * @return whether the operation can be resumed and whether the path selection changed
     */
    PrepResult prepareForTraverseStart(final PlanUid planUid, @Nullable MD5Value currentPathSelectionHash) {
        // prepareForTraverseStart runs outside the traversal's try block, so a null planUid or a
        // storage failure here throws out of scheduledLFVTraversal instead of producing an ERROR
        // result.
        Preconditions.checkNotNull(planUid);

        final LocalStorageResult<ActiveScanState> maybeActiveScan = localStorageService.engineStateGetActiveScan();
        boolean pathSelectionChanged;
        boolean canResume;
        // A resume is possible only when the stored scan is in the LFV_TRAVERSE phase and was
        // started with the same selection hash. Otherwise the current hash is compared with the
        // one from the last successful traversal.
        if (maybeActiveScan.isPresent()
            && ActiveScanState.ScanPhase.LFV_TRAVERSE.equals(maybeActiveScan.get().getScanPhase())) {
            pathSelectionChanged = pathSelectionChanged(currentPathSelectionHash,
                maybeActiveScan.get().getPathSelectionHash().orElse(null));
            canResume = !pathSelectionChanged;
            if (canResume) {
                log.debug("LFV traversal will resume for planUid={}", planUid);
            } else {
                log.debug("LFV traversal will not resume for planUid={} because path selection hash has changed", planUid);
            }
        } else {
            pathSelectionChanged = pathSelectionChanged(currentPathSelectionHash, getLastSuccessfulPathSelectionHash());
            log.debug("LFV traversal will not resume for planUid={}, activeScanState={}, pathSelectionChanged={}.", planUid, maybeActiveScan, pathSelectionChanged);
            canResume = false;
        }
        // Without a resume, the stale resume path is dropped so that a later peek cannot seek to
        // it.
        if (!canResume) {
            log.debug("LFV traversal will not resume, clearing out old active scan state");
            localStorageService.engineStateClearActiveScan(activeScanStatus);
            localStorageService.scanClearPathTodo();
        }
        // This is always written, and with the current hash, so an interrupted run can be resumed
        // later only under an identical selection.
        localStorageService
            .engineStatePutActiveScan(ActiveScanState.lfvTraverse(planUid, currentPathSelectionHash), activeScanStatus, null);

        return new PrepResult(canResume, pathSelectionChanged);
    }

    static boolean pathSelectionChanged(@Nullable MD5Value currentPathSelectionHash,
                                        @Nullable MD5Value referencePathSelectionHash) {
        // A null on either side counts as changed, which forces every entry's plan interest to be
        // re-evaluated.
        if (currentPathSelectionHash == null) {
            log.debug("Current path selection hash is null, unable to skip regex.");
            return true;
        }
        if (referencePathSelectionHash == null) {
            log.debug("Reference path selection hash is null, unable to skip regex.");
            return true;
        }
        return !currentPathSelectionHash.equals(referencePathSelectionHash);
    }

    private MD5Value getLastSuccessfulPathSelectionHash() {
        final LocalStorageResult<EngineLFVTraversalData> maybeLFVTraversalData = localStorageService.engineStateLFVTraversalDataGet();

        // An absent record or an empty hash both yield null, which pathSelectionChanged treats as
        // a change.
        if (!maybeLFVTraversalData.isPresent() || maybeLFVTraversalData.get().getLastSuccessPathSelectionHash().isEmpty()) {
            log.debug("Unable to get last successful path path selection hash from local storage.  maybeLFVTraversalData={}", maybeLFVTraversalData);
            return null;
        }
        return maybeLFVTraversalData.get().getLastSuccessPathSelectionHash().get();
    }

    /**
     * Process the LFV record.
     * <p>
     * This handler includes, in addition to the core LFV traversal logic, the following operations:
     * <ol>
     * <li>Evaluate the plan(s) of interest for the path.
     * <li>Re-evaluate the plan(s) of interest for resource-included paths (Windows alternate data streams, MacOS
     * metadata).
     * <li>Prune paths which are not of interest to any backup plan.
     * <li>Update any sessionTags for the LFV entry
     * <li>Apply deletion events for already deleted paths.
     * </ol>
     *
     * @param iter iterator pointing at an LFV entry.
     * @param lfvPathsProcessed
     * @param numPrunedEntries
     * @param pathSelectionChanged
     * @param lock Lock used to synchronize the entire LFV traversal against any other concurrent file activity updates
     * @return scan result if LFV traversal should be stopped.
     */
    Optional<ScanResult> processLFVRecord(final ILocalFilePathIterator iter,
                                          final AtomicLong lfvPathsProcessed,
                                          final AtomicLong numPrunedEntries,
                                          final boolean pathSelectionChanged,
                                          final ReentrantLock lock) throws IOException {
        return this.processLFVRecord(iter, lfvPathsProcessed, numPrunedEntries, pathSelectionChanged, lock, Optional.empty());
    }

    /**
     * Process the LFV record.
     * <p>
     * This handler includes, in addition to the core LFV traversal logic, the following operations:
     * <ol>
     * <li>Evaluate the plan(s) of interest for the path.
     * <li>Re-evaluate the plan(s) of interest for resource-included paths (Windows alternate data streams, MacOS
     * metadata).
     * <li>Prune paths which are not of interest to any backup plan.
     * <li>Update any sessionTags for the LFV entry
     * <li>Apply deletion events for already deleted paths.
     * </ol>
     *
     * @param iter iterator pointing at an LFV entry.
     * @param lfvPathsProcessed
     * @param numPrunedEntries
     * @param pathSelectionChanged
     * @param lock Lock used to synchronize the entire LFV traversal against any other concurrent file activity updates
     * @param maybeLfvPruningData optional pruning data relative to backup that should be included when processing to
     *                            determine what to prune.
     * @return scan result if LFV traversal should be stopped.
     */
    Optional<ScanResult> processLFVRecord(final ILocalFilePathIterator iter,
                                          final AtomicLong lfvPathsProcessed,
                                          final AtomicLong numPrunedEntries,
                                          final boolean pathSelectionChanged,
                                          final ReentrantLock lock,
                                          Optional<LFVPruningData> maybeLfvPruningData) throws IOException {
        // The subset traversal shares this method, so it also overwrites the single resume entry
        // every PERSIST_INTERVAL paths.
        final String path = iter.getPath();

        // Persist the LFV traversal state at regular intervals to enable
        // resumable traversal and curpath for diagnostics
        if (lfvPathsProcessed.incrementAndGet() % PERSIST_INTERVAL == 0) {
            // TODO: this is broken if abort occurs between clear / add and running scans aren't resumable
            // We should probably implement some API in local storage service to "push"
            // the current path and it's OK if we half write it.
            log.debug("Persisting LFV traversal state, updating to path={}", path);
            // Clear then add keeps exactly one resume entry, which scanPeekPathTodo reads on
            // resume. The counter is bumped before the test, so the 1000th, 2000th, ... path is
            // recorded. That path is reprocessed on resume: recorded at 2000 and stopped at 2999
            // means paths 2000 to 2999 run again.
            localStorageService.scanClearPathTodo();
            localStorageService.scanAddPathTodo(path);
            activeScanStatus.updateScanProgress(path, lfvPathsProcessed.get(), Optional.empty());
        }

        // The counter has already been bumped, so an interruption here counts this path as
        // processed. No lock is held yet.
        throttle(path);
        Optional<V3EngineSettingsService.PathInterestInfo> maybePlanInterest;
        // Plan interest is evaluated only after a selection change. Otherwise maybePlanInterest
        // stays empty and the tag-based steps below rely on the stored tags alone.
        if (pathSelectionChanged) {
            final boolean isDirectory;
            try {
                final LocalFile localFile = iter.getRecordForPath();
                isDirectory = (localFile.getFileType() == FileType.DIR);
            } catch (IllegalArgumentException e) {
                log.warn("Error while getting localFile for path={} (removed)", e, path);
                // Clean up - ignore result - either succeed or return that path is now invalid to continue.
                if (localStorageService.localFileViewRemove(path)) {
                    numPrunedEntries.incrementAndGet();
                }
                // This early return happens before the locked block, so the iterator must be
                // advanced here. Every path that returns an empty result has to move the iterator,
                // or the caller's loop would process the same entry forever.
                iter.next();
                return Optional.empty();
            }
            final PathV3 c42Path = new PathV3(path, isDirectory);
            log.trace("Determining plan interest in path={}", c42Path);
            maybePlanInterest = Optional.of(settingsService.getInterestedPlans(c42Path));
        } else {
            maybePlanInterest = Optional.empty();
        }

        /*
         * Synchronize the entire LFV traversal against any other concurrent file activity updates; the activityHandler
         * must not be modified while LFV_Traverse is running.
         */
        synchronized (activityHandler) {
            // The activityHandler monitor is taken first and the storage lock second, and both are
            // held for the rest of this record's work. Plan interest was computed before this
            // point so that it runs without either one held.
            lock.lock();
            try {
                if (!lock.isHeldByCurrentThread()) {
                    log.warn("Failed to obtain a lock on the LocalFileView");
                    localStorageService.engineStateClearActiveScan(activeScanStatus);
                    // This error result reports 0 files scanned, not the running count.
                    return Optional.of(new ScanResult.Builder()
                        .stopReason(ScanResult.StopReason.ERROR)
                        .numFilesScanned(0)
                        .build());
                }
                final LocalStorageResult<LocalFile> localFileResult;

                try {
                    // The record is read again under the lock because another thread may have
                    // changed or removed it since the unlocked read above. Everything below uses
                    // this copy.
                    localFileResult = localStorageService.localFileViewGet(path);
                } catch (IllegalArgumentException e) {
                    log.warn("Error while getting localFile for path={} (removed)", e, path);
                    // Clean up - ignore result - either succeed or return that path is now invalid to continue.
                    if (localStorageService.localFileViewRemove(path)) {
                        numPrunedEntries.incrementAndGet();
                    }
                    return Optional.empty();
                }

                if (localFileResult.isError()) {
                    log.warn("Error reading local file information on known path. path={}, error={}", path,
                        localFileResult.getErrorCode());
                    // TODO: Fix the failure behavior to leave the path list in the resume state.
                    log.debug(
                        "Clearing active scan because an error was encountered while reading the record for path={}.", path);
                    // After a read error the active scan is cleared, so the next scheduled run
                    // starts from the beginning.
                    localStorageService.engineStateClearActiveScan(activeScanStatus);
                    return Optional.of(new ScanResult.Builder()
                        .stopReason(ScanResult.StopReason.ERROR)
                        .numFilesScanned(lfvPathsProcessed.get())
                        .build());
                }

                if (!localFileResult.isPresent()) {
                    // Expected behavior if LFV entry has been removed by another thread.
                    log.debug("LFV Record has already been removed by another thread, path={}", path);
                    return Optional.empty();
                }

                LocalFile localFile = localFileResult.get();
                boolean isDirectory = (localFile.getFileType() == FileType.DIR);

                // A resource entry (Windows alternate data stream or MacOS resource fork) is
                // judged by the interest of the path that owns it. For example, C:\d\f.txt:s is
                // judged as C:\d\f.txt. The directory flag still comes from the resource entry's
                // own type.
                if (pathSelectionChanged && localFile.getFileType().isResourceFile()) {
                    final String nonResourcePath = getNonResourcePath(path, localFile.getFileType());
                    maybePlanInterest = Optional
                        .of(settingsService.getInterestedPlans(new PathV3(nonResourcePath, isDirectory)));
                    log.trace("Re-evaluated plan interest for {} path={}, result={}", localFile.getFileType(),
                        nonResourcePath, maybePlanInterest);
                }

                // Untracked types are removed whatever their plan interest, but only after the
                // resource re-evaluation above.
                if (!LocalFile.isTrackedInLFV(localFile.getFileType())) {
                    log.debug("Removing record for untracked fileType={} at path={}", localFile.getFileType(), path);
                    if (localStorageService.localFileViewRemove(path)) {
                        numPrunedEntries.incrementAndGet();
                    }
                    return Optional.empty();
                }

                if (maybePlanInterest.isPresent()) {
                    final V3EngineSettingsService.PathInterestInfo planInterest = maybePlanInterest.get();
                    // An unselected path is removed only once its exclusion has been processed for
                    // the excluding plans. Either way the record stops here, and its existence on
                    // disk is not checked.
                    if (!planInterest.selected) {
                        // Don't include any paths that have not been selected for backup for any plan, but any
                        // previous work should be pruned when resuming this operation.
                        boolean ableToPrune = pruneUnselectedPath(path, localFile,
                            planInterest.excludedBackupPlans, numPrunedEntries);
                        log.trace("Attempted prune of unselected path={}, ableToPrune={}", path, ableToPrune);
                        return Optional.empty();
                    } else {
                        // Some plans don't have exclusions that match but others do. Remove conflicting session tags.
                        localFile = untagPath(path, localFile, planInterest.interestedBackupPlans);
                    }
                }

                // Pruning data is only considered when it was supplied by the caller
                if (maybeLfvPruningData.isPresent()) {
                    LFVPruningData lfvPruningData = maybeLfvPruningData.get();

                    if (shouldPruneLfvEntry(localFile, lfvPruningData)) {
                        // The v3 backup code defines 'unselected paths' recursively up the LFV tree, so we can use the
                        // same prune method that we do in the 'if (maybePlanInterest.isPresent()) {...' block above
                        boolean pruneSuccess = pruneUnselectedPath(path, localFile,
                            lfvPruningData.v3EnabledForBackup ? lfvPruningData.allBackupPlans : Collections.emptySet(), numPrunedEntries);
                        log.trace("Attempted prune of unneeded path={}, pruneSuccess={}", path, pruneSuccess);
                        return Optional.empty();
                    }
                }

                final File current = fileUtilityService.newFile(path);
                // The file still exists, so there is nothing more to do for it
                if (fileUtilityService.fileActuallyExists(current)) {
                    return Optional.empty();
                }

                // When we hit a report of an entry as deleted and it has been fully processed, we should
                // delete the entry.
                if (localFile.isDeletedEvent()) {
                    // Prune record for path.
                    final V3EngineSettingsService.PathInterestInfo deletedFileInterest;
                    if (maybePlanInterest.isPresent()) {
                        deletedFileInterest = maybePlanInterest.get();
                        log.trace("Re-using plan interest={} for deleted path={}, isDirectory={}", deletedFileInterest,
                            path, isDirectory);
                    } else {
                        // Do not use resource file handling for determining plan interest for deleted paths.
                        final PathV3 c42Path = new PathV3(path, isDirectory);
                        deletedFileInterest = settingsService.getInterestedPlans(c42Path);
                        log.trace("Determined plan interest={} for deleted path={}", deletedFileInterest, c42Path);
                    }
                    final boolean success = pruneDeletedPath(path, localFile,
                        deletedFileInterest.interestedBackupPlans,
                        deletedFileInterest.excludedBackupPlans,
                        numPrunedEntries);
                    // A false result keeps the record so that a later traversal can try again
                    // after the deletion is processed.
                    if (!success) {
                        // leave for next time.
                        log.debug("Unable to prune deleted path={}", path);
                    }
                } else {
                    isDirectory = (localFile.getFileType() == FileType.DIR);

                    // The path no longer exists but has not been recorded as deleted; report it to the handler.
                    this.activityHandler.handleFileEvent(new FileEvent(path, isDirectory));
                }
            } finally {
                // The iterator is advanced here for every outcome inside the lock, including the
                // early returns, so the while loop in the callers always makes progress.
                lock.unlock();
                // Advance to the next record.
                iter.next();
            }
        }
        return Optional.empty();
    }

    /**
     * Determines whether an LFV entry should be prunned with respect to backups
     *
     * @param localFile
     * @param lfvPruningData
     * @return whether the LFV entry should be prunned
     */
    boolean shouldPruneLfvEntry(LocalFile localFile, LFVPruningData lfvPruningData) {
        final boolean shouldPrune;
        if (!lfvPruningData.v3EnabledForBackup) {
            // If we don't have v3 backup enabled, then wipe out ALL THE THINGS
            shouldPrune = true;
        } else {
            Collection<BackupSessionTag> excludeTags = localFile.getSessionExcludeTags();
            final Set<PlanUid> planUids = new HashSet<>();

            // Determine which plans have exclusions for this LFV path
            for (BackupSessionTag e : excludeTags) {
                planUids.add(e.getPlanUid());
            }

            // To know if we shouldPrune this entry, we need to know if all plans are excluding
            // the path in question
            shouldPrune = planUids.containsAll(lfvPruningData.allBackupPlans);
        }
        log.trace("shouldPrune={} for LFV entry={}, pruning data={}", shouldPrune, localFile, lfvPruningData);
        return shouldPrune;
    }

    /**
     * Prune path if it's not marked for backup.
     *
     * @param path - the path to check.
     * @param localFile - deserialized record local file info.
     * @param excludedPlans - set of plans which have excluded this path
     * @param numPrunedEntries
     * @return - whether the prune operation was successful
     */
    boolean pruneUnselectedPath(String path, LocalFile localFile, Set<PlanUid> excludedPlans, AtomicLong numPrunedEntries) {
        // Removal requires the exclusion to be processed for the given plans. If it is not
        // processed, the record is kept and false is returned without counting.
        if (BackupSessionTagUtil.isExcludeTaggedAndProcessed(localStorageService, planNetworkService, localFile, path,
            excludedPlans)) {
            if (localStorageService.localFileViewRemove(path)) {
                numPrunedEntries.incrementAndGet();
                log.trace("Removed unselected path from LocalFileView.  path={}", path);
                return true;
            } else {
                log.warn("Unable to remove local file for path. path={}", path);
            }
        }
        return false;
    }

    /**
     * Remove obsolete session tags if necessary.
     *
     * @param path
     * @param localFile
     * @param interestedBackupPlans
     * @return - the local file with only the remaining session tags
     */
    private LocalFile untagPath(String path, LocalFile localFile, Set<PlanUid> interestedBackupPlans) {
        // We may have new plans which do not match older ones for this path. Remove any session tags which don't match
        // at least one interested backup plan.
        final Set<BackupSessionTag> remainingTags = localFile.getSessionTags().stream()
            .filter(p -> interestedBackupPlans.contains(p.getBackupSessionId().getPlanUid()))
            .collect(Collectors.toSet());

        final LocalFile.Builder builder = localFile.toBuilder();
        builder.clearSessionTags();
        for (BackupSessionTag t : remainingTags) {
            builder.addSessionTag(t);
        }
        localFile = builder.build();
        if (localStorageService.localFileViewPut(path, localFile)) {
            log.trace("Untagged path within LocalFileView.  path={}", path);
        } else {
            log.warn("Unable untag local file for path. path={}", path);
        }
        return localFile;
    }

    /**
     * Remove deleted paths which have been processed. Do not untag records with other backupSessionIds.
     *
     * @param path
     * @param interestedPlans
     * @param excludedPlans
     * @param numPrunedEntries
     * @return - whether the prune operation was successful
     */
    boolean pruneDeletedPath(final String path, final LocalFile localFile, final Set<PlanUid> interestedPlans,
                             final Set<PlanUid> excludedPlans, final AtomicLong numPrunedEntries) {
        // For each interested plan, check whether the path was *already* marked as deleted and if so, whether the
        // backup item has been processed. If it has, then remove.
        for (PlanUid planId : interestedPlans) {
            if (!BackupSessionTagUtil
                .isTaggedAndProcessed(localStorageService, planNetworkService, localFile, path, planId)) {
                log.trace("Deleted path file event not fully processed for plan={}.  path={}", planId, path);
                return false;
            }
        }
        // For each plan which excludes the file, the exclusion must have been processed.
        if (!BackupSessionTagUtil
            .isExcludeTaggedAndProcessed(localStorageService, planNetworkService, localFile, path, excludedPlans)) {
            log.trace("Deleted path exclusion not fully processed for plans={}.  path={}", excludedPlans, path);
            return false;
        }
        if (localStorageService.localFileViewRemove(path)) {
            log.trace("Removed file from LocalFileView because it was deleted.  path={}", path);
            numPrunedEntries.incrementAndGet();
            return true;
        } else {
            log.warn("Unable to remove local file for path. path={}", path);
        }
        return false;
    }

    /**
     * Sleep out prior to making the next request against the data service if necessary.
     *
     * @param currentPath the path being processed, reported if the scan is interrupted
     */
    void throttle(String currentPath) throws ScanInterruptedException {
        // isInterrupted does not clear the flag, so the thread stays interrupted after the
        // exception is thrown. The traversal methods report it as INTERRUPTED.
        if (Thread.currentThread().isInterrupted()) {
            throw new ScanInterruptedException(currentPath);
        }
        throttler.throttle(false);
    }

    /**
     * Records the results of the scan preparation.
     */
    static class PrepResult {
        final boolean canResume;
        final boolean pathSelectionChanged;

        PrepResult(boolean canResume, boolean pathSelectionChanged) {
            this.canResume = canResume;
            this.pathSelectionChanged = pathSelectionChanged;
        }
    }

    /**
     * Returns the "non Resource Path" for determining interest of a particular file. Resource files are used to expand
     * the interest scope of a particular selection
     *
     * @param absolutePath
     * @param fileType
     * @return the path without its resource suffix, or the path itself
     */
    static String getNonResourcePath(String absolutePath, FileType fileType) {
        if (FileType.WIN_NDS.equals(fileType)) {
            final int lastIndex = absolutePath.lastIndexOf(':');
            if (lastIndex > absolutePath.indexOf(':')) {
                return absolutePath.substring(0, lastIndex);
            }
        } else if (FileType.MAC_RSRC.equals(fileType)) {
            // For MAC_RSRC, /x/f/..namedfork/rsrc becomes /x/f. A path without the fork suffix is
            // returned as given.
            final int lastIndex = absolutePath.lastIndexOf("/..namedfork/rsrc");
            if (lastIndex > -1) {
                return absolutePath.substring(0, lastIndex);
            }
        }
        return absolutePath;
    }
}
