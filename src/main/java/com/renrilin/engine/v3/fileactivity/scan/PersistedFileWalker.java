/*
 * Walks file trees through a work queue of path strings held in local storage, so an interrupted
 * walk for the same plan can continue where it stopped. walkFileTree first calls
 * prepWalkAndCheckForSkip, which either keeps the stored queue and restores stats into the
 * visitor, or clears the queue and seeds it with the roots given to addPath. The loop then peeks
 * the head path, processes it and removes it. A directory has its files visited directly and its
 * subdirectories appended to the queue instead of being recursed into. After each fully streamed
 * directory the state and visitor stats are saved, and the state is cleared once the queue drains.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.diag.scan.ActiveScanStatus;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FilesUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.scan.IFileWalker;
import com.renrilin.scan.ScanInterruptedException;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class PersistedFileWalker implements IFileWalker {

    private static final Logger log = LoggerFactory.getLogger(PersistedFileWalker.class, "V3E::");

    private final ILocalStorageService localStorageService;
    private final FilesUtilityService filesUtilityService;
    private final PlanUid planUid;
    /**
     * Roots collected by addPath; the LinkedHashSet drops duplicates and keeps insertion order for
     * seeding the queue. They are read only when a new walk starts, so roots added before a
     * resumed walk are ignored.
     */
    private final Set<Path> paths;
    private final ActiveScanStatus activeScanStatus;
    private final boolean shouldInhibitResume;
    /**
     * Used only for progress logging and activeScanStatus; an empty value logs as -1.
     */
    private Optional<Integer> estimatedNumFilesToScan;

    /**
     * Constructs a PersistedFileWalker instance.
     *
     * @param localStorageService The local storage dao to persist scan state.
     * @param planUid The plan being backed up, this scan is being executed as part of.
     * @param shouldInhibitResume Determines if persisted scan state may be resumed or always starts a new file scan.
     * @param estimatedNumFilesToScan The estimated number of files in the scan.
     * @param activeScanStatus The activeScanStatus to persist with this scan.
     */
    PersistedFileWalker(
            ILocalStorageService localStorageService,
            PlanUid planUid,
            boolean shouldInhibitResume,
            Optional<Integer> estimatedNumFilesToScan,
            ActiveScanStatus activeScanStatus
    ) {
        this(
                localStorageService,
                planUid,
                activeScanStatus,
                shouldInhibitResume,
                estimatedNumFilesToScan,
                new FilesUtilityService()
        );
    }

    /**
     * The parameter order differs from the other constructor: activeScanStatus comes before
     * shouldInhibitResume here.
     */
    PersistedFileWalker(
            ILocalStorageService localStorageService,
            PlanUid planUid,
            ActiveScanStatus activeScanStatus,
            boolean shouldInhibitResume,
            Optional<Integer> estimatedNumFilesToScan,
            FilesUtilityService filesUtilityService) {
        this.localStorageService = localStorageService;
        this.planUid = planUid;
        this.filesUtilityService = filesUtilityService;
        paths = new LinkedHashSet<>();
        this.activeScanStatus = activeScanStatus;
        this.shouldInhibitResume = shouldInhibitResume;
        this.estimatedNumFilesToScan = estimatedNumFilesToScan;
    }

    @Override
    public void addPath(Path path) {
        log.debug("Adding path: {}", path);
        paths.add(path);
    }

    @Override
    public void walkFileTree(FileScanningVisitor visitor) throws ScanInterruptedException {
        boolean shouldSkipFileWalk = prepWalkAndCheckForSkip(visitor);
        if (shouldSkipFileWalk) {
            return; // Walk should be skipped
        }

        // The path is peeked, not popped, so it stays queued while it is processed; a
        // ScanInterruptedException from processing leaves it in storage to be redone on resume.
        LocalStorageResult<String> maybePath = localStorageService.scanPeekPathTodo();
        while (maybePath.isPresent()) {
            String path = maybePath.get();
            long filesScanned = visitor.getNumFilesScanned();
            log.debug("Scanning path={}, filesScanned={} of {} (estimated)", path, filesScanned, estimatedNumFilesToScan.orElse(-1));
            activeScanStatus.updateScanProgress(path, filesScanned, estimatedNumFilesToScan);

            final FileVisitResult result = processPathFromQueue(Paths.get(maybePath.get()), visitor);
            // The path is removed even when the result is TERMINATE, so a later resume does not
            // revisit the terminated path.
            localStorageService.scanRemovePathTodo(maybePath.get());

            // SKIP_SUBTREE and SKIP_SIBLINGS fall through, and the loop moves on to the next
            // queued path; only TERMINATE stops the walk.
            if (result.equals(FileVisitResult.TERMINATE)) {
                log.warn("Scan termination requested while visiting path={},interrupting scan.", maybePath.get());
                throw new ScanInterruptedException("Scan termination requested");
            }
            // Peeking again picks up the subdirectories that streamDirectory just appended, so the
            // loop ends only when no queued path remains.
            maybePath = localStorageService.scanPeekPathTodo();
        }
        // This is reached only when the queue drains; termination and interruption throw first and
        // leave the active scan state in storage.
        localStorageService.engineStateClearActiveScan(activeScanStatus);
    }

    /**
     * Handles one queued path. Attributes are read without following links, so a symlink to a
     * directory counts as a non-directory and its target is never enqueued.
     */
    public FileVisitResult processPathFromQueue(Path pathFromQueue, FileScanningVisitor visitor) throws ScanInterruptedException {
        try {
            final BasicFileAttributes pathFromQueueAttrs = filesUtilityService.getFileAttributeView(
                    pathFromQueue,
                    BasicFileAttributeView.class,
                    LinkOption.NOFOLLOW_LINKS
            ).readAttributes();

            if (!pathFromQueueAttrs.isDirectory()) {
                log.trace("Visiting non-directory: {}", pathFromQueue);
                try {
                    return visitor.visitFile(pathFromQueue, pathFromQueueAttrs);
                } catch (ScanInterruptedException sie) {
                    log.debugWithTraceStack("Scan interrupted while processing path={}", sie, pathFromQueue);
                    throw sie;
                } catch (IOException e) {
                    log.debugWithTraceStack("Unable to visit file path={}", e, pathFromQueue);
                    // A failing file visit is reported through visitFileFailed, and that call's
                    // result becomes this path's result.
                    return visitor.visitFileFailed(pathFromQueue, e);
                }
            }

            log.trace("Visiting directory: {}", pathFromQueue);
            final FileVisitResult preVisitResult = visitor.preVisitDirectory(pathFromQueue, pathFromQueueAttrs);
            // Any non-CONTINUE pre-visit result, for example SKIP_SUBTREE, returns before the
            // directory is opened, so its entries are neither visited nor enqueued.
            if (!FileVisitResult.CONTINUE.equals(preVisitResult)) {
                return preVisitResult;
            }

            try {
                FileVisitResult dirResult = streamDirectory(pathFromQueue, visitor);

                if (!FileVisitResult.CONTINUE.equals(dirResult)) {
                    return dirResult;
                }
            }  catch (ScanInterruptedException sie) {
                log.debugWithTraceStack("Scan interrupted while processing path={}", sie, pathFromQueue);
                throw sie;
            } catch (DirectoryIteratorException e) {
                log.debugWithTraceStack("Unable to iterate through directory path={}", e, pathFromQueue);
                // DirectoryIteratorException wraps the IOException raised during iteration; the
                // cause is unwrapped so visitFileFailed receives an IOException like the other
                // failure paths.
                return visitor.visitFileFailed(pathFromQueue, e.getCause());
            } catch (IOException e) {
                log.debugWithTraceStack("Unable to visit directory path={}", e, pathFromQueue);
                return visitor.visitFileFailed(pathFromQueue, e);
            }

            // Post-visit runs after this directory's files are visited but before its
            // subdirectories, which are only queued so far; the null argument means no iteration
            // error occurred.
            final FileVisitResult postVisitResult = visitor.postVisitDirectory(pathFromQueue, null);
            if (!FileVisitResult.CONTINUE.equals(postVisitResult)) {
                return postVisitResult;
            }

        } catch (ScanInterruptedException sie) {
            log.debugWithTraceStack("Scan interrupted while processing path={}", sie, pathFromQueue);
            throw sie;
        } catch (IOException e) {
            // An IOException that reaches here, such as a failure to read the queued path's own
            // attributes, is only logged. CONTINUE is returned, and the caller then drops the path
            // from the queue without any visitor callback.
            log.debugWithTraceStack("Unable to process path={}", e, pathFromQueue);
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Streams one directory's entries; the try-with-resources closes the stream on every exit,
     * including early returns and exceptions.
     */
    FileVisitResult streamDirectory(Path pathFromQueue, FileScanningVisitor visitor) throws IOException {
        try (final DirectoryStream<Path> directoryStream = filesUtilityService.newDirectoryStream(pathFromQueue)) {
            for (Path dirEntry : directoryStream) {
                final BasicFileAttributes dirEntryAttr;
                try {
                    dirEntryAttr = filesUtilityService.getFileAttributeView(
                            dirEntry,
                            BasicFileAttributeView.class,
                            LinkOption.NOFOLLOW_LINKS
                    ).readAttributes();
                } catch (IOException e) {
                    log.debugWithTraceStack("Unable to read attributes path={}", e, dirEntry);
                    // An unreadable entry is reported to the visitor: CONTINUE skips just that
                    // entry, and any other result ends this directory.
                    final FileVisitResult attrFailedResult = visitor.visitFileFailed(dirEntry, e);
                    if (FileVisitResult.CONTINUE != attrFailedResult) {
                        return attrFailedResult;
                    }
                    continue;
                }
                if (dirEntryAttr.isDirectory()) {
                    log.trace("  Found directory, enqueueing work todo for path={}", dirEntry);
                    // Subdirectories are appended to the stored queue rather than walked
                    // recursively, so call depth stays constant however deep the tree is.
                    localStorageService.scanAddPathTodo(dirEntry.toString());
                    continue;
                }

                log.trace("  Found non-directory, visiting path={}", dirEntry);
                try {
                    final FileVisitResult fileVisitResult = visitor.visitFile(dirEntry, dirEntryAttr);
                    if (FileVisitResult.CONTINUE != fileVisitResult) {
                        log.debug("Received result={} visiting file path={}", fileVisitResult, dirEntry);
                        return fileVisitResult;
                    }
                } catch (ScanInterruptedException sie) {
                    log.debugWithTraceStack("Scan interrupted while visiting file path={}", sie, dirEntry);
                    throw sie;
                } catch (IOException e) {
                    log.debugWithTraceStack("Unable to visit file path={}", e, dirEntry);
                    final FileVisitResult visitFileFailedResult = visitor.visitFileFailed(dirEntry, e);
                    if (FileVisitResult.CONTINUE != visitFileFailedResult) {
                        log.debug("Received result={} visiting failed file path={}", visitFileFailedResult, dirEntry);
                        return visitFileFailedResult;
                    }
                }
            }
            // Save progress so we can pick up where we left off in case of Engine interruption.
            localStorageService.engineStatePutActiveScan(ActiveScanState.fsWalk(planUid), activeScanStatus, visitor.getPersistedScanStats());
        }
        // Only a directory streamed to the end reaches the save above; an early return leaves the
        // last saved stats unchanged.
        return FileVisitResult.CONTINUE;
    }

    /**
     * If there is a valid active scan state, then do not erase scan path queue and do not dirty scan path queue, this
     * scan will be resuming not starting a new full scan.
     *
     * @param visitor Receives the persisted scan stats if a scan resume is successful
     * @return Whether the file system walk should be skipped.
     */
    protected boolean prepWalkAndCheckForSkip(FileScanningVisitor visitor) {
        // The checks run in this order: the inhibit flag, then whether a non-IDLE active scan
        // exists, then whether its plan matches, then whether it is in the LFV phase.
        final LocalStorageResult<ActiveScanState> maybeActiveScan = localStorageService.engineStateGetActiveScan();
        boolean shouldResume;
        if (shouldInhibitResume) {
            log.infoWithDebugStack(
                    "Resume of file system walk inhibited by request.  Starting a new scan for planUid={}",
                    new DebugRuntimeException(),
                    planUid
            );
            shouldResume = false;
        } else {
            // If there's an activeScan that is not idle, then attempt to resume conditions are OK.
            if (maybeActiveScan.isPresent()
                    && !maybeActiveScan.get().getScanPhase().equals(ActiveScanState.ScanPhase.IDLE)) {
                // If the plan for this scan matches, attempt to resume, else start from scratch.
                if (!planUid.equals(maybeActiveScan.get().getPlanUid().orElse(null))) {
                    // A stored scan with no plan maps to null, which never equals this planUid, so
                    // it is abandoned like a scan for another plan. Example: plan B is stored as
                    // in progress and plan A is current, so the queue is reset and seeded with A's
                    // roots.
                    log.infoWithDebugStack(
                            "Starting a new file system walk for planUid={}, abandoning former activeScan={}",
                            new DebugRuntimeException(),
                            planUid,
                            maybeActiveScan.get()
                    );
                    shouldResume = false;
                } else {
                    if (maybeActiveScan.get().getScanPhase().equals(ActiveScanState.ScanPhase.LFV_TRAVERSE)) {
                        log.infoWithDebugStack(
                                "Resuming LFV traversal for planUid={}, skipping file walk.",
                                new DebugRuntimeException(),
                                planUid
                        );
                        // This returns before the final state write, so the stored LFV_TRAVERSE
                        // state and the queue stay untouched and no path is walked.
                        return true;
                    }
                    log.infoWithDebugStack(
                            "Resuming file system walk for planUid={}",
                            new DebugRuntimeException(),
                            planUid
                    );
                    shouldResume = true;

                    final LocalStorageResult<PersistedScanStats> maybePersistedScanStatsRecord =
                            localStorageService.engineStateGetPersistedScanStats();
                    // Stats are restored only if the read neither failed nor came back empty;
                    // otherwise the visitor is left as it is.
                    if (!maybePersistedScanStatsRecord.isError() && maybePersistedScanStatsRecord.isPresent()) {
                        visitor.setPersistedScanStats(maybePersistedScanStatsRecord.get());
                    }
                }
            } else {
                log.infoWithDebugStack(
                        "No active file system walk to resume.  Starting a new scan for planUid={}",
                        new DebugRuntimeException(),
                        planUid
                );
                shouldResume = false;
            }
        }

        if (!shouldResume) {
            log.debug("Clearing out old active scan state because file system walk will not resume.");
            // The state is cleared, then the queue, and then the queue is re-seeded from paths; a
            // new walk with no added roots leaves an empty queue, so walkFileTree's loop does
            // nothing.
            localStorageService.engineStateClearActiveScan(activeScanStatus);
            // Setup scan queue
            localStorageService.scanClearPathTodo();
            for (Path path : paths) {
                log.debug("Adding path to todo queue: {}", path);
                localStorageService.scanAddPathTodo(path.toString());
            }
        }
        // Written for both new and resumed walks with null stats; streamDirectory later writes the
        // visitor's stats after each fully streamed directory.
        localStorageService.engineStatePutActiveScan(ActiveScanState.fsWalk(planUid), activeScanStatus, null);
        return false;
    }
}
