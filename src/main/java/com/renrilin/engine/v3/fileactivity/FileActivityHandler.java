package com.renrilin.engine.v3.fileactivity;

import static com.renrilin.engine.v3.fileactivity.FileActivityEventType.CREATED;
import static com.renrilin.engine.v3.fileactivity.FileActivityEventType.DELETED;
import static com.renrilin.engine.v3.fileactivity.FileActivityEventType.MODIFIED;
import static com.renrilin.engine.v3.fileactivity.FileActivityEventType.TRANSIENT;
import static com.renrilin.engine.v3.fileactivity.FileActivityEventType.UNCHANGED;
import static com.renrilin.engine.v3.fileactivity.FileActivityEventType.UNSUPPORTED;
import static java.util.stream.Collectors.toSet;

import com.renrilin.engine.v3.IDataSession;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.event.internal.BackupStatsV3UpdateEvent;
import com.renrilin.engine.v3.event.internal.DirectoryRequiresScanEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.engine.v3.event.internal.RootPathsUpdateEvent;
import com.renrilin.engine.v3.event.internal.WatchedPathsChangedEvent;
import com.renrilin.engine.v3.fileactivity.scan.FileScanEvent;
import com.renrilin.engine.v3.localstorage.BackupSessionTag;
import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.log.MarkerFileLogger;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.engine.v3.settings.V3EngineSettingsService.PathInterestInfo;
import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.filewatcher.events.RootChangedEvent;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

/**
 * The {@link FileActivityHandler} listens for {@link FileScanEvent} and {@link FileEvent} information.
 */
public class FileActivityHandler {
    private static final Logger log = LoggerFactory.getLogger(FileActivityHandler.class, "V3E::");
    private final ILocalStorageService localStorageService;
    private final V3EngineSettingsService settingsService;
    private final BackupSessionStateService backupSessionStateService;
    private final Listener fileEventListener;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    private final NotificationThrottle<DestinationGuid> backupStatsEventNotifier;
    private final FileUtilityService fileUtilityService;
    private final RootPaths rootPaths;
    private final IMetadataServices metadataServices;
    private final FileActivityStatsUpdater statsUpdater;

    /**
     * The <code>parentDirCache</code> records which backup sessions each ancestor directory has already been recorded for, so that
     * repeated events for files under the same directories don't rewrite and re-enqueue those ancestors every time.
     */
    @GuardedBy("this.localStorageService.getLock()")
    private final Cache<String, Set<BackupSessionId>> parentDirCache;

    private final FileActivityHandlerStats stats = new FileActivityHandlerStats();

    protected FileActivityHandler(final ILocalStorageService localStorageService,
        final BackupSessionStateService backupSessionStateService,
        final IPlanNetworkService planNetworkService,
        final V3EngineSettingsService settingsService,
        final AgentEventBus<IV3EngineEvent> engineEventBus,
        final ScheduledExecutorService eventNotificationExecutorService,
        final Optional<RootPaths> rootPaths) {
        // This constructor uses a one-second throttle for the stats updater and a parent-directory
        // cache of at most 255 paths. Each cached path is dropped 30 minutes after it was last
        // written.
        this(localStorageService,
            backupSessionStateService,
            settingsService,
            engineEventBus,
            eventNotificationExecutorService,
            rootPaths,
            MetadataServices.getInstance(),
            new FileUtilityService(),
            new FileActivityStatsUpdater(planNetworkService,
                new NotificationThrottle<>(eventNotificationExecutorService, 1, TimeUnit.SECONDS),
                engineEventBus),
            CacheBuilder.newBuilder().maximumSize(255).expireAfterWrite(Duration.ofMinutes(30)).build());
    }

    protected FileActivityHandler(final ILocalStorageService localStorageService,
        final BackupSessionStateService backupSessionStateService,
        final V3EngineSettingsService settingsService,
        final AgentEventBus<IV3EngineEvent> engineEventBus,
        final ScheduledExecutorService eventNotificationExecutorService,
        final Optional<RootPaths> rootPaths,
        final IMetadataServices metadataServices,
        final FileUtilityService fileUtilityService,
        final FileActivityStatsUpdater fileActivityStatsUpdater,
        final Cache<String, Set<BackupSessionId>> parentDirCache) {
        this.localStorageService = localStorageService;
        this.backupSessionStateService = backupSessionStateService;
        this.settingsService = settingsService;
        this.engineEventBus = engineEventBus;

        backupStatsEventNotifier = new NotificationThrottle<>(eventNotificationExecutorService, 1, TimeUnit.SECONDS);
        fileEventListener = new Listener(new FileEventListener());
        // Without explicit root paths, the object from RootPaths.getRootPaths is used, and
        // updateRootPaths mutates that same object.
        this.rootPaths = rootPaths.orElseGet(RootPaths::getRootPaths);

        this.metadataServices = metadataServices;
        this.fileUtilityService = fileUtilityService;
        this.statsUpdater = fileActivityStatsUpdater;
        this.parentDirCache = parentDirCache;

        //  Setup a logging timer to record stats every 15 minutes
        final long statsLogPeriodMillis = 1000 * 60 * 15;
        // Every instance starts its own daemon timer thread, so the timer never keeps the JVM
        // alive. 1000*60*15 is 900,000 ms, used for both the first delay and the period.
        Timer statsTimer = new Timer("FileActivityHandlerLogStatsTimer", true);
        statsTimer.schedule(new FileActivityHandlerStatLogger(), statsLogPeriodMillis, statsLogPeriodMillis);
    }

    /**
     * handleFileEvent and handleFileScanEvent share the instance monitor, so real-time and scan
     * events are handled one at a time.
     */
    public synchronized void handleFileEvent(final FileEvent event) {
        //  fall back to the file system when the event carries no directory flag
        File file = event.asFile();
        // A null directory flag is resolved from the disk. A path that no longer exists then reads
        // as a file.
        boolean isDirectory = event.getDirectory() != null ? event.getDirectory() : file.isDirectory();
        FileEvent correctedEvent = new FileEvent(event.getFilepath(), isDirectory);

        PathV3 path = new PathV3(correctedEvent.getFilepath(), null, correctedEvent.getDirectory(), true);
        log.trace("Received FileEvent: {} path={}", event, path);

        // Real-time events ask about every plan. Scan events ask only about the scanning plan,
        // unless the scan already carries its interest info.
        V3EngineSettingsService.PathInterestInfo pathInterestInfo = settingsService.getInterestedPlans(path);
        handleEvent(correctedEvent, pathInterestInfo);
    }

    synchronized void handleFileScanEvent(final FileScanEvent event) {
        log.trace("Received FileScanEvent: {}", event);

        V3EngineSettingsService.PathInterestInfo pathInterestInfo = event.getPathInterestInfo()
            .orElseGet(() -> {
                var path = new PathV3(event.getFilepath(), event.getDirectory());
                return settingsService.getInterestedPlans(path, event.getPlanUid());
            });
        handleEvent(event, pathInterestInfo);
    }

    private void handleRootChangedEvent(final RootChangedEvent event) {
        log.trace("Received RootChangedEvent: {}", event);
        // The posted event carries an empty list. This method is not synchronized and touches no
        // LFV state.
        engineEventBus.yoloPost(new WatchedPathsChangedEvent(Collections.emptyList()));
    }

    void handleEvent(final FileEvent event, final V3EngineSettingsService.PathInterestInfo pathInterestInfo) {
        stats.incrementTotalEventCount();
        boolean isScanEvent = event instanceof FileScanEvent;
        if (isScanEvent) {
            stats.incrementScanEventCount();
        }

        //  Handle the event only if the path is selected and the V3Engine is active for backup
        if (pathInterestInfo.selected && settingsService.v3ActiveForBackup()) {
            stats.incrementInterestingEventCount();

            //  Exit if the event corresponds to excluded metadata
            FileStat fileStat = getFileStat(event.asFile());
            // The stat is taken once, before the lock, and reused for the type, the event length
            // and session filtering. Excluded metadata returns here, before any LFV read or
            // ancestor write.
            if (metadataServices.getHandler().isExcludedForBackup(fileStat)) {
                MarkerFileLogger.trace(event.getFilepath(),
                    "Ignoring metadata excluded file event for path={}, source={}",
                    event.getFilepath(),
                    isScanEvent ? "scan" : "real-time",
                    pathInterestInfo);
                return;
            }

            // The storage lock is held from the LFV read through the enqueue, so the record cannot
            // change between the type decision and the write. recordFileEvent, ensureParents and
            // enqueueFileActivityEvents check that it is held.
            ReentrantLock lock = localStorageService.getLock();
            lock.lock();

            // Inside the lock, the record is read and the type decided before ensureParents writes
            // any ancestors. Ancestors are then written before the event's own record.
            // ensureParents runs for every type, including UNSUPPORTED and UNCHANGED.
            try {
                //  Get the LFV record corresponding to this event
                LocalStorageResult<LocalFile> lf = localStorageService.localFileViewGet(event.getFilepath());

                //  Exit if we can't read the LFV record
                if (lf.isError()) {
                    log.warn("Error accessing LocalFileView. Dropping event {}", event);
                    return;
                }

                //  Determine the event type so we can know how to respond to the event
                FileActivityEventType eventType = getEventType(event, lf.get(), pathInterestInfo, fileStat);

                //  Ensure that all parent directories corresponding to the event are recorded in the LFV
                ensureParents(event, pathInterestInfo);

                if (UNSUPPORTED == eventType) {
                    MarkerFileLogger.debug(event.getFilepath(),
                        "Ignoring unsupported file event for path={}[{}], source={}",
                        event.getFilepath(),
                        eventType,
                        isScanEvent ? "scan" : "real-time",
                        pathInterestInfo);
                } else if (UNCHANGED == eventType) {
                    // the file may have been RE-selected for backup, so sessions that
                    // have not yet tagged it may still need the event enqueued
                    MarkerFileLogger.debug(event.getFilepath(),
                        "Handling unchanged file event for path={}[{}], source={}",
                        event.getFilepath(),
                        eventType,
                        isScanEvent ? "scan" : "real-time",
                        pathInterestInfo);
                    // An UNCHANGED event writes nothing to the LFV. It only enqueues sessions that
                    // have not yet tagged the existing record.
                    recordFileEvent(event, eventType, lf, pathInterestInfo, fileStat, false);
                } else {
                    MarkerFileLogger.debug(event.getFilepath(),
                        "Recording file event for path={}[{}], lfv={}, source={}",
                        event.getFilepath(),
                        eventType,
                        lf,
                        isScanEvent ? "scan" : "real-time",
                        pathInterestInfo);
                    recordFileEvent(event, eventType, lf, pathInterestInfo, fileStat, false);

                    //  On Windows and Linux, a directory created in real time is scanned in full,
                    //  since its contents may not produce events of their own
                    if (SystemProperties.isOsIn(Os.Windows, Os.Linux)
                        && !isScanEvent
                        && CREATED == eventType
                        && event.getDirectory()) {
                        // Scan events and modified directories never request a rescan here, and
                        // neither do other operating systems.
                        engineEventBus.yoloPost(new DirectoryRequiresScanEvent(event.getFilepath(), false));
                    }
                }
            } finally {
                lock.unlock();
            }
        } else {
            MarkerFileLogger.trace(event.getFilepath(),
                "Ignoring excluded file event for path={}, source={}",
                event.getFilepath(),
                isScanEvent ? "scan" : "real-time",
                pathInterestInfo);
        }
    }

    //  Do not change the parameters to this method without full understanding of how this code can affect
    //  our backup guarantees
    //
    //  The currentLocalFileResult is the previous LFV record for this file before the new event occurred.
    //
    //  Will write a new file event record to the LFV. Handles updating stats and enqueuing events, as
    //  well as event translation.
    void recordFileEvent(final FileEvent event,
        FileActivityEventType eventType,
        final LocalStorageResult<LocalFile> currentLocalFileResult,
        final V3EngineSettingsService.PathInterestInfo pathInterestInfo,
        final FileStat fileStat,
        boolean isEnsureParentsAncestor) {

        Preconditions.checkArgument(localStorageService.getLock().isHeldByCurrentThread(),
            "RecordFileEvent has been called without holding the appropriate lock!");
        log.trace("recordFileEvent({}, {}, {})", event, eventType, currentLocalFileResult);

        List<FileActivityEvent> fileActivityEvents = createAllEvents(event, eventType,
            Optional.ofNullable(currentLocalFileResult.get()), pathInterestInfo.excludedBackupPlans, fileStat);

        boolean isScanEvent = event instanceof FileScanEvent;
        boolean localFileChanged = eventType != UNCHANGED;
        Collection<BackupSessionTag> sessionTags;
        Collection<BackupSessionTag> excludeTags;
        boolean wasDirectory;
        if (currentLocalFileResult.isPresent()) {
            // Exclude tags are always carried over from the previous record, because putLocalFile
            // writes only the tags it is given.
            excludeTags = currentLocalFileResult.get().getSessionExcludeTags();
            wasDirectory = currentLocalFileResult.get().getFileType().equals(FileType.DIR);
            // Only ancestors written by ensureParents keep their session tags. A real change to
            // the event's own path is written with no session tags, so every interested session
            // has to pick it up again.
            if (isEnsureParentsAncestor) {
                sessionTags = currentLocalFileResult.get().getSessionTags();
            } else {
                sessionTags = Collections.emptySet();
            }
        } else {
            excludeTags = Collections.emptySet();
            wasDirectory = event.getDirectory();
            sessionTags = Collections.emptySet();
        }
        for (FileActivityEvent fileActivityEvent : fileActivityEvents) {
            if (localFileChanged) {
                //  TODO: minimize modifications made to the LFV (like updating to a single record for directories,
                //  TODO: issuing a single update call, or only issuing the changes to other lfv records instead
                //  TODO: of adding a deleted event for each record)
                Collection<BackupSessionTag> updatedTags = excludeTags;
                // For a deleted directory, each child's delete record takes the child's own
                // exclude tags from the LFV instead of the directory's. If that lookup fails or
                // finds nothing, the directory's tags are used.
                if (eventType == DELETED && wasDirectory) {
                    //  we have to grab metadata excludes from the LFV because
                    //  we can not fetch the filetype-- the file was deleted.
                    log.trace("Attempting to fetch info from LFV for deleted item at filePath={}", fileActivityEvent.filePath);
                    LocalStorageResult<LocalFile> maybeLocalFile = localStorageService.localFileViewGet(fileActivityEvent.filePath);
                    if (maybeLocalFile.isError() || !maybeLocalFile.isPresent()) {
                        log.debug("Not fetching previous metadata, unable to find entry for filePath={}", fileActivityEvent.filePath);
                    } else {
                        LocalFile localFile = maybeLocalFile.get();
                        updatedTags = localFile.getSessionExcludeTags();
                        log.trace("Updating deleted item at filePath={}", fileActivityEvent.filePath);
                    }
                }

                // A write failure returns before any stats update or enqueue. Records already
                // written for earlier entries in the list stay in the LFV, for example a deleted
                // directory's own record ahead of its children.
                if (!putLocalFile(fileActivityEvent, sessionTags, updatedTags)) {
                    //  Bail if we have an error recording the issue
                    log.warn("Error adding to local file view. {}", fileActivityEvent);
                    return;
                }
            }
        }

        //  Choose the LFV record the data sessions are evaluated against
        LocalStorageResult<LocalFile> evalLocalFile;
        if (localFileChanged) {
            //  The file changed, so evaluate against no record; every interested session is concerned
            evalLocalFile = LocalStorageResult.empty();
        } else {
            //  The file is unchanged, so only sessions that haven't tagged the existing record are concerned
            evalLocalFile = currentLocalFileResult;
        }

        //  Determine interest with data sessions
        // if there is no current local file metadata, then this is the first time the path has been seen;
        // delete events for such paths are irrelevant
        boolean isPreviouslyUntrackedPath = !currentLocalFileResult.isPresent();
        // Whether the path was untracked comes from the previous record, not evalLocalFile.
        // evalLocalFile is empty for every changed event.
        Set<IDataSession> dataSessions = getConcernedDataSessions(evalLocalFile, pathInterestInfo,
            eventType, isPreviouslyUntrackedPath, fileStat, isScanEvent);

        //  Update stats
        Set<PlanUid> dataSessionPlanUids = dataSessions.stream().map(IDataSession::getPlanUid).collect(toSet());
        // Every activity event is counted against the same plan set. A deleted directory with
        // three children calls the updater four times for the same plans.
        for (FileActivityEvent fileActivityEvent : fileActivityEvents) {
            if (isScanEvent) {
                statsUpdater.updateScanStats(dataSessionPlanUids, fileActivityEvent.length);
            } else {
                //  Specifically for file watcher events, consider the previous size of the file
                //  along with its new size
                long originalFileSize = currentLocalFileResult.isPresent() ? currentLocalFileResult.get().getLength() : 0;
                // For real-time events, the previous record's length is the original size for
                // every entry. For example, a file grown from 100 to 250 bytes is reported as 100
                // to 250. With no previous record the original size is 0.
                statsUpdater.updateWatcherStats(dataSessionPlanUids, eventType, originalFileSize, fileActivityEvent.length);
            }
        }

        //  Enqueue the operations we're ready for
        enqueueFileActivityEvents(fileActivityEvents, dataSessions, isScanEvent);
    }

    private void enqueueFileActivityEvents(final List<FileActivityEvent> events,
        final Set<IDataSession> dataSessions,
        final boolean isScanEvent) {

        // With no concerned sessions this returns before the lock check, so the check only runs
        // when something will be enqueued.
        if (dataSessions.isEmpty()) {
            return;
        }

        Preconditions.checkArgument(localStorageService.getLock().isHeldByCurrentThread(),
            "EnqueueFileActivityEvents has been called without holding the appropriate lock!");
        log.trace("enqueueFileActivityEvents({}, {}, {}", events, dataSessions, isScanEvent);

        for (var fileActivityEvent : events) {
            stats.incrementPathsEnqueuedCount();
            for (var session : dataSessions) {
                stats.incrementSessionsEnqueuedCount();

                boolean success;
                if (isScanEvent) {
                    //  Scan results are enqueued immediately
                    success = session.enqueueImmediate(fileActivityEvent);
                } else {
                    success = session.enqueue(fileActivityEvent);
                }
                if (success) {
                    if (session.getStorageDestinationGuid().isPresent()) {
                        DestinationGuid destGuid = session.getStorageDestinationGuid().get();
                        NotificationThrottle.Callback notifyCallback
                            = () -> engineEventBus.yoloPost(new BackupStatsV3UpdateEvent(destGuid));
                        // The throttle is keyed by destination GUID with a one-second period. The
                        // callback posts the stats update for that destination.
                        backupStatsEventNotifier.throttledNotify(destGuid, notifyCallback);
                    }
                } else {
                    //  stop enqueueing if there was an error enqueuing the event
                    if (isScanEvent) {
                        log.warn("Error enqueuing fileActivityEvent. Dropping event for all data sessions. {}", fileActivityEvent);
                    } else {
                        log.warn("Error enqueuing future fileActivityEvent. Dropping event for all data sessions. {}", fileActivityEvent);
                    }
                    // A failed enqueue drops the rest of the list for all sessions. Sessions that
                    // already accepted this or earlier events keep them, and their notifications
                    // are already scheduled.
                    return;
                }
            }
        }
    }

    /**
     * Will enter the file represented in the event into the LFV using the event payload as the basis of the LFV data, keeping the given
     * session and exclude tags.
     */
    @VisibleForTesting boolean putLocalFile(final FileActivityEvent event,
        final Collection<BackupSessionTag> existingSessionTags,
        final Collection<BackupSessionTag> existingExcludeTags) {

        // Types the LFV does not track report success without a write, so recordFileEvent still
        // goes on to enqueue them.
        if (!LocalFile.isTrackedInLFV(event.getFileType())) {
            log.debug("No need to record path={} because it's fileType={}", event.getFilePath(), event.getFileType());

            return true;
        }

        var f = fileUtilityService.newFile(event.getFilePath());

        //  key is the filepath from the event, and value is the update from the event along with the given tags
        var builder = new LocalFile.Builder();
        builder.fileType(event.getFileType());
        builder.lastModified(event.getLastMod());
        builder.length(event.getLength());
        builder.isDeletedEvent(event.isDeletedEvent());

        //  NB: we preserve the given tags and only ever add data here
        for (var tag : existingSessionTags) {
            builder.addSessionTag(tag);
        }
        for (var tag : existingExcludeTags) {
            builder.addSessionExcludeTag(tag);
        }

        //  Generate metadata checksum if the file exists
        if (fileUtilityService.fileActuallyExists(f)) {
            // The checksum is only taken when the file is on disk, so records for vanished paths
            // are written without one. A checksum failure is logged and the record is still
            // written without it.
            try {
                builder.metadataChecksum(event.updateAndGetMetadataChecksum());
            } catch (IOException e) {
                log.error("Failed to generate metadata checksum for file={}", event.getFilePath(), e);
            }
        }

        //  Record the local file view entry
        var localFile = builder.build();
        log.debug("LFV:: PUT: path={}, localFile={}", event.getFilePath(), localFile);
        return localStorageService.localFileViewPut(event.getFilePath(), localFile);
    }

    /**
     * DELETED and TRANSIENT events are built from the record alone. Any other type yields events
     * only while the file exists. An empty list makes recordFileEvent write, count and enqueue
     * nothing.
     */
    List<FileActivityEvent> createAllEvents(final FileEvent event,
        final FileActivityEventType eventType,
        final Optional<LocalFile> localFile,
        final Set<PlanUid> excludedPlans,
        final FileStat fileStat) {

        File file = getFileForEvent(event);
        if (eventType == DELETED) {
            return createEventsForDeletedFile(file, localFile);
        } else if (eventType == TRANSIENT) {
            return createTransientEvent(event, localFile);
        } else if (fileUtilityService.fileActuallyExists(file)) {
            //  Build the event for the file itself plus any resource files attached to it
            ArrayList<FileActivityEvent> events = new ArrayList<>();

            // Existence is checked twice: through FileUtilityService above, and through the stat
            // taken in handleEvent here. If they disagree, only resource-file events are produced.
            var activityEvent = buildEvent(file, eventType, fileStat);
            activityEvent.ifPresent(events::add);

            events.addAll(createAllResourceEvents(event, eventType));
            return events;
        } else {
            //  File no longer exists on disk, nothing to record
            return Collections.emptyList();
        }
    }

    /**
     * Returns the file for the event's path, created through the {@link FileUtilityService}.
     */
    File getFileForEvent(final FileEvent event) {
        return fileUtilityService.newFile(event.getFilepath());
    }

    private List<FileActivityEvent> createAllResourceEvents(final FileEvent event,
        final FileActivityEventType eventType) {
        ArrayList<FileActivityEvent> events = Lists.newArrayList();
        ResourceFile[] resourceFiles = metadataServices.getHandler()
            .getResourceFiles(fileUtilityService.newFile(event.getFilepath()));
        if (resourceFiles != null) {

            // On macOS resources become MAC_RSRC, on Windows WIN_NDS, and on any other OS UNKNOWN.
            FileType resourceFileType;
            switch (SystemProperties.getOs()) {
                case Macintosh:
                    resourceFileType = FileType.MAC_RSRC;
                    break;
                case Windows:
                    resourceFileType = FileType.WIN_NDS;
                    break;
                default:
                    resourceFileType = FileType.UNKNOWN;
                    break;
            }

            for (ResourceFile rf : resourceFiles) {
                // Each ResourceFile returned must also be a File, or this cast throws
                // ClassCastException.
                File resourceFile = (File) rf;
                // Resource-file events carry the owning file's event type and are never deletions.
                FileActivityEvent resourceEvent = new EventTypeDecoratedFileActivityEvent(resourceFile.getAbsolutePath(),
                    resourceFileType,
                    resourceFile.lastModified(),
                    resourceFile.length(),
                    false,
                    eventType);
                events.add(resourceEvent);
            }
        }
        return events;
    }

    /**
     * Create a transient event from the given event.
     * <p>
     * A transient is a combination of a create, and a delete.
     */
    List<FileActivityEvent> createTransientEvent(final FileEvent event, final Optional<LocalFile> localFile) {

        // The created event is added before the deleted one, so the delete is the last record
        // written for the path. Both share one timestamp and a length of 0. The file type comes
        // from the previous record, or is UNKNOWN without one.
        ArrayList<FileActivityEvent> events = Lists.newArrayList();

        FileType fileType = localFile.isPresent() ? localFile.get().getFileType() : FileType.UNKNOWN;
        long now = Time.getNowInMillis();
        FileActivityEvent syntheticCreatedEvent = new EventTypeDecoratedFileActivityEvent(event.getFilepath(),
            fileType,
            now,
            0,
            false,
            CREATED);
        events.add(syntheticCreatedEvent);

        FileActivityEvent deletedEvent = new EventTypeDecoratedFileActivityEvent(event.getFilepath(),
            fileType,
            now,
            0,
            true,
            DELETED);
        events.add(deletedEvent);

        return events;
    }

    private List<FileActivityEvent> createEventsForDeletedFile(final File deletedFile,
        final Optional<LocalFile> localFile) {

        if (localFile.isPresent() && localFile.get().getFileType().equals(FileType.DIR)) {
            return createDeletedDirAndChildrenEvents(deletedFile, localFile.get());
        } else {
            return Lists.newArrayList(buildDeleteEvent(deletedFile, localFile));
        }
    }

    // Find all children of the deleted dir. in the LFV and generate delete events for each
    // that is not already recorded as deleted, in case a data session is waiting for them.
    List<FileActivityEvent> createDeletedDirAndChildrenEvents(final File dir, final LocalFile localFile) {
        // The directory's own delete comes first, so it is written before any child's.
        List<FileActivityEvent> events = Lists.newLinkedList();
        events.add(buildDeleteEvent(dir, Optional.of(localFile)));

        // The separator is appended so the path given to the iterator names the directory's
        // contents. /a/b becomes /a/b/, which a sibling such as /a/bc does not start with.
        String dirPath = getDirPathWithTrailingSlash(dir.getAbsolutePath());

        try (ILocalFilePathIterator iter = localStorageService.localFileViewGetPathIterator(dirPath)) {
            iter.seekToStart();
            while (iter.valid()) {
                try {
                    String localPath = iter.getPath();
                    // ensure existing records still exist
                    LocalStorageResult<LocalFile> currentLocalFile = localStorageService.localFileViewGet(localPath);
                    // A read error returns the events gathered so far, so the directory and the
                    // children seen before the error are still recorded as deleted.
                    if (currentLocalFile.isError()) {
                        log.warn("Error when attempting to read from local file view");

                        // terminate iteration early; if there is an error
                        // in attempting to access file view content, abandon loop
                        return events;
                    } else if (!currentLocalFile.isPresent()) {
                        log.warn("Unable to access LocalFile that should be present in LocalFileView {}. Will not create delete event", localPath);
                    } else if (!currentLocalFile.get().isDeletedEvent()) {
                        // only create synthetic delete event if there is not an existing delete event
                        events.add(buildDeleteEvent(fileUtilityService.newFile(localPath), Optional.of(
                            currentLocalFile.get())));
                    }
                } finally {
                    // Advancing in finally moves past absent or already-deleted entries as well.
                    iter.next();
                }
            }
        } catch (IOException e) {
            // Any IOException, including one from closing the iterator, discards every event, even
            // the directory's own delete. Nothing is then recorded for the deletion.
            return Lists.newLinkedList();
        }
        return events;
    }

    /**
     * Records the ancestor directories of the event's path in the LFV and enqueues them for the interested backup sessions, for every
     * ancestor that is not already recorded for those sessions.
     * <p>
     * The destination needs a node for each ancestor directory before it can link a file's data into the restore view, so ancestors are
     * recorded from the top down.
     *
     * @param event the event we want to ensure the parents of this data
     */
    void ensureParents(final FileEvent event, final PathInterestInfo pathInterestInfo) {
        Preconditions.checkArgument(localStorageService.getLock().isHeldByCurrentThread(),
            "EnsureParents has been called without holding the appropriate lock!");
        log.trace("ensureParents evaluating parents for event={}", event);

        Set<PathV3> allWatchedPaths = settingsService.getAllWatchedPaths();
        // An event on a watched path itself forces its whole uncached ancestor chain to be
        // recorded.
        boolean eventIsTopLevelDir = allWatchedPaths.contains(new PathV3(event.getFilepath(), event.getDirectory()));

        // A plan with no backup sessions adds nothing. An empty set is satisfied by any cached or
        // fully tagged ancestor, but not by a missing record.
        Set<BackupSessionId> interestedBackupSessions = pathInterestInfo.interestedBackupPlans
            .stream()
            .flatMap(planUid -> backupSessionStateService.getBackupSessionIds(planUid).stream())
            .collect(toSet());

        File startingFile = event.asFile();
        File parentFile = startingFile.getParentFile();
        // File compares pathnames as strings, and an ancestor's path is always a prefix of its
        // descendants' paths, so it sorts first. Ancestors are collected bottom-up but visited
        // top-down: /a, then /a/b, then /a/b/c. This keeps each parent ahead of its children.
        SortedMap<File, LocalStorageResult<LocalFile>> ancestorsToCreate = new TreeMap<>();

        // Normally the walk stops at the first ancestor that needs nothing, so only the unrecorded
        // or under-tagged part of the chain is written.
        while (parentFile != null) {
            LocalStorageResult<LocalFile> maybeParentFileRecord = localStorageService.localFileViewGet(parentFile.getAbsolutePath());

            if (mustEnsureAdditionalParents(parentFile, eventIsTopLevelDir, interestedBackupSessions, maybeParentFileRecord)) {

                log.debug("Need to create parent entry {} for {}, eventIsTopLevelDir={}", parentFile, startingFile, eventIsTopLevelDir);
                ancestorsToCreate.put(parentFile, maybeParentFileRecord);
                parentFile = parentFile.getParentFile();
            } else {
                parentFile = null;
            }
        }

        ancestorsToCreate.forEach((ancestor, ancestorLfvRecord) -> {
            log.debug("Recording parent path={} for backupSessions={}", ancestor, interestedBackupSessions);

            FileStat fileStat = FileStat.getFileStat(ancestor, (byte) 1);
            FileScanEvent scanEvent = new FileScanEvent(ancestor.getAbsolutePath(), fileStat.isDirectory());

            // A null record is passed here. An ancestor still on disk is typed CREATED, and one
            // that has vanished is typed DELETED. The real record is still handed to
            // recordFileEvent.
            FileActivityEventType eventType = getEventType(scanEvent, null, pathInterestInfo, fileStat);
            // Passing true keeps the ancestor's existing session tags. The type is not UNCHANGED,
            // so sessions are evaluated against no record, and every interested session not in
            // recovery is enqueued for the ancestor.
            recordFileEvent(scanEvent, eventType, ancestorLfvRecord, pathInterestInfo, fileStat, true);
            try {
                // The loader only supplies an empty set, and the cached set is then updated in
                // place. An in-place addAll is not a cache write, so the 30-minute expiry still
                // runs from when the entry was created or last put. The storage lock is held here,
                // as the field's @GuardedBy requires.
                Set<BackupSessionId> existingInterestedBackupSessions
                    = parentDirCache.get(ancestor.getAbsolutePath(), HashSet::new);
                existingInterestedBackupSessions.addAll(interestedBackupSessions);
                log.trace("Updated cache for parent path={}, backupSessions={}", ancestor, existingInterestedBackupSessions);
            } catch (ExecutionException e) {
                //  the cache loader failed, so set the entry directly
                parentDirCache.put(ancestor.getAbsolutePath(), interestedBackupSessions);
                log.trace("Set cache for parent path={}, backupSessions={}", ancestor, interestedBackupSessions);
            }
        });
    }

    /**
     * Determine if additional parent directories must be ensured.
     * <p>
     * Parent directories must be ensured if they are not already enqueued for the current set of interested backup sessions.
     *
     * @param parentFile             the path of the current parent directory.
     * @param eventIsTopLevelDir     whether the event corresponds to a directory that is a top-level watched directory.
     * @param interestedBackupSessions  the set of interested backup session ids.
     * @param maybeParentFileRecord  the LocalStorageResult for the LocalFileView for the parent. This may be present or absent.
     */
    boolean mustEnsureAdditionalParents(File parentFile,
        boolean eventIsTopLevelDir,
        Set<BackupSessionId> interestedBackupSessions,
        LocalStorageResult<LocalFile> maybeParentFileRecord) {

        //  Check cache to see if we need to record the parent by examining the backup interest set
        Set<BackupSessionId> cachedTags = parentDirCache.getIfPresent(parentFile.getAbsolutePath());
        // The cache is checked before the LFV error and the top-level test. A cached set covering
        // every interested session therefore ends the walk even for a top-level watched directory.
        // An empty interest set is contained in any cached set.
        if (cachedTags != null && cachedTags.containsAll(interestedBackupSessions)) {
            log.debug("Parent path={} already enqueued for backupSessions={}", parentFile, interestedBackupSessions);

            return false;
        } else if (maybeParentFileRecord.isError()) {
            //  skip creating and enqueueing parent file if there was an LFV error
            log.warn("LocalStorage error, unable to read record for parentFile={}, errCode={}",
                parentFile,
                maybeParentFileRecord.getErrorCode());

            // A read error ends the walk here, so this ancestor and all higher ones are left
            // unrecorded for this event.
            return false;
        } else if (eventIsTopLevelDir) {
            //  the top level directories must always be tagged
            log.debug("Path {} is a top level directory, must ensure parents.", parentFile);

            // For a top-level watched directory this is true for every uncached ancestor, whatever
            // its record says. The walk then runs up to the file system root.
            return true;
        } else if (!maybeParentFileRecord.isPresent()) {
            //  the parent LFV record does not exist, create and enqueue parent directory
            log.debug("Path {} is missing an LFV record, must ensure parents.", parentFile);

            return true;
        } else {
            Collection<BackupSessionTag> sessionTags = maybeParentFileRecord.get().getSessionTags();
            Set<BackupSessionId> taggedBackupSessions = sessionTags
                .stream()
                .map(BackupSessionTag::getBackupSessionId)
                .collect(toSet());

            // Only backup session ids are compared. For example, a record tagged for sessions
            // {1,2} satisfies interest {2} and stops the walk.
            if (taggedBackupSessions.containsAll(interestedBackupSessions)) {
                //  all of the interested sessions are accounted for in the LFV tags, we don't need to continue checking
                log.trace("Parent path {} is tagged in LFV, no need to ensure additional parents.", parentFile);

                return false;
            } else {
                //  the parent LFV record does not have the existing interested sessions, it requires ensuring parents
                log.trace("Parent path {} is not fully tagged, need to ensure additional parents.  interestedBackupSessions={} taggedBackupSessions={}",
                    parentFile,
                    interestedBackupSessions,
                    taggedBackupSessions);

                return true;
            }
        }
    }

    FileActivityEvent buildDeleteEvent(final File file, final Optional<LocalFile> localFile) {
        FileType fileType;
        if (localFile.isPresent()) {
            LocalFile lf = localFile.get();
            fileType = lf.getFileType();
        } else {
            fileType = FileType.UNKNOWN;
        }
        // Deletes are stamped with the current time and a length of 0. Without a record the type
        // is UNKNOWN.
        return new EventTypeDecoratedFileActivityEvent(file.getAbsolutePath(), fileType, Time.getNowInMillis(), 0,
            true, DELETED);
    }

    Optional<FileActivityEvent> buildEvent(final File file,
        final FileActivityEventType eventType,
        final FileStat fileStat) {
        //  we don't want to create events for things that do not exist.
        if (!fileStat.exists()) {
            return Optional.empty();
        }

        long lastModified = fileUtilityService.lastModified(file);
        var fileType = FileType.fromByte(fileStat.getFileType());
        // Only regular and offline files carry a length; directories and other types are recorded
        // with 0.
        long fileLength = fileType.isFile() || fileType.isOfflineFile() ? fileStat.length() : 0;

        FileActivityEvent fileActivityEvent = new EventTypeDecoratedFileActivityEvent(file.getAbsolutePath(),
            fileType,
            lastModified,
            fileLength,
            false,
            eventType);
        return Optional.of(fileActivityEvent);
    }

    /**
     * Return the {@link FileActivityEventType} corresponding to the event and current LFV record.
     */
    @VisibleForTesting
    FileActivityEventType getEventType(final FileEvent event,
        final LocalFile localFile,
        final PathInterestInfo pathInterestInfo,
        final FileStat fileStat) {

        File fileOnDisk = fileUtilityService.newFile(event.getFilepath());
        PathV3 path = new PathV3(event.getFilepath(), event.getDirectory());

        // The support check comes first, so an unsupported path is never typed from its record.
        if (!metadataServices.getHandler().isSupported(fileStat)) {
            //  we care only about files we know how to backup
            log.debug("Skipping unsupported type={} path={}", FileType.fromByte(fileStat.getFileType()), event.getFilepath());

            return UNSUPPORTED;
        }

        // A record last written as a delete counts as absent, so a file that reappears is CREATED.
        // Missing from disk again against a delete record gives TRANSIENT, which no session is
        // enqueued for.
        if (localFile == null || localFile.isDeletedEvent()) {
            if (fileStat.exists()) {
                //  The current record does not exist, so as far as we can tell the file
                //  has been created
                return CREATED;
            } else if (localFile != null && localFile.isDeletedEvent()) {
                //  The current record does not exist but we have already recorded the delete
                //  event, so this is a transient create-delete event
                return TRANSIENT;
            } else {
                //  The current record does not exist, so consider the file deleted.
                return DELETED;
            }
        } else if (!fileStat.exists()) {
            // When the path's root is not on disk, a vanished file falls through to UNCHANGED
            // instead of DELETED. Its record and tags are left as they are.
            if (rootPaths.hasRootOnDisk(path)) {
                //  The current record exists but does not appear on disk anymore,
                //  so consider the file deleted
                return DELETED;
            }
        } else if (isCreatedEvent(event, localFile, pathInterestInfo)) {
            //  The current record exists but there is new backup interest in it,
            //  so change the type to create
            return CREATED;

        } else if ((fileChangedOnDisk(localFile, fileOnDisk)) || (fileMetadataChanged(event, localFile, fileOnDisk))) {
            //  The file on disk does not match up with the most recent LFV data, so
            //  the file should be considered modified
            if (rootPaths.hasRootOnDisk(path)) {
                // The same root check as for deletions applies here. Without a root on disk, a
                // change is reported as UNCHANGED.
                return MODIFIED;
            }
        }

        return UNCHANGED;
    }

    /**
     * Determines if the event should be treated as a create: there is backup interest in the path and the LFV record has no last
     * modified time.
     */
    boolean isCreatedEvent(final FileEvent fileEvent,
        final LocalFile localFile,
        final PathInterestInfo pathInterestInfo) {
        // An existing record with a last modified time of 0, plus at least one interested plan,
        // makes the path a create. Since recordFileEvent then writes the record without session
        // tags, every session is enqueued again. This is checked before the modification tests.
        if (!pathInterestInfo.interestedBackupPlans.isEmpty() && localFile.getLastModified() == 0) {
            log.trace("New backup interest in file, changing to create event.  fileEvent={}", fileEvent);
            return true;
        }
        return false;
    }

    /**
     * Checks if the file has been modified
     */
    @VisibleForTesting
    boolean fileChangedOnDisk(final LocalFile lf, final File fileOnDisk) {
        //  If the current record type is different than the file type, something bad has happened
        //  and we should treat this condition as a change
        if (lf.getFileType().equals(FileType.DIR) != fileOnDisk.isDirectory()) {
            return true;
        }

        //  Directory attributes are not compared
        if (fileOnDisk.isDirectory()) {
            return false;
        }

        // a file counts as modified when its last modified time or length differs from the record
        return lf.getLastModified() != fileOnDisk.lastModified() || lf.getLength() != fileOnDisk.length();
    }

    /**
     * Checks whether the metadata of the given file on disk has changed (e.g. an ownership change)
     */
    @VisibleForTesting
    boolean fileMetadataChanged(final FileEvent fileEvent, final LocalFile lf, final File fileOnDisk) {
        // Scan events still compare directory metadata; only real-time directory events skip it.
        if (!(fileEvent instanceof FileScanEvent) &&
            fileOnDisk.isDirectory()) {
            //  Directory metadata changes from real-time events are ignored
            return false;
        } else if (lf.getMetadataChecksumByteString().equals(ByteString.EMPTY)) {
            //  The LFV record doesn't have a metadata checksum, so there is nothing to compare against;
            //  treat the file as not changed
            return false;
        }

        boolean checksumHasChanged = false;
        try {
            // An IOException is logged and counted as no change.
            checksumHasChanged = lf.updateAndGetIsMetadataChanged(fileOnDisk);
        } catch (IOException e) {
            log.error("Error generating metadata checksum for file. file={}", fileOnDisk, e);
        }
        return checksumHasChanged;
    }

    /**
     * Given information about this event, what data sessions should be made aware of it?
     */
    @VisibleForTesting Set<IDataSession> getConcernedDataSessions(final LocalStorageResult<LocalFile> currentLocalFileResult,
        final PathInterestInfo pathInterestInfo,
        final FileActivityEventType eventType,
        final boolean isPreviouslyUntrackedPath,
        final FileStat fileStat, boolean isScanEvent) {

        var concernedDataSessions = new HashSet<IDataSession>();

        // TRANSIENT events and deletes of untracked paths return before any session lookup, so
        // nothing is enqueued and the stats see an empty plan set.
        if (eventType.equals(TRANSIENT)) {
            //  if the event is a transient there is no need to back up a file that was quickly
            //  created and deleted
            MarkerFileLogger.debug(
                pathInterestInfo.path.getName(),
                "Excluding TRANSIENT event from backup for path={}",
                pathInterestInfo.path.getName());
            return concernedDataSessions;
        } else if (isPreviouslyUntrackedPath && eventType.equals(DELETED)) {
            //  delete events for paths that have no LFV record are ignored
            MarkerFileLogger.debug(
                pathInterestInfo.path.getName(),
                "Excluding DELETE event from backup for previously unknown path={}",
                pathInterestInfo.path.getName());
            return concernedDataSessions;
        }

        if (!metadataServices.getHandler().isExcludedForBackup(fileStat)) {
            // Session ids with no session object, and sessions in recovery, are dropped here.
            Set<BackupSession> allInterestedSessions =
                pathInterestInfo.interestedBackupPlans
                    .stream()
                    .flatMap(planUid -> backupSessionStateService.getBackupSessionIds(planUid).stream())
                    .map(backupSessionId -> backupSessionStateService.getBackupSession(backupSessionId).orElse(null))
                    .filter(Objects::nonNull)
                    .filter(session -> !session.isInRecovery())
                    .collect(toSet());

            //  Without an LFV record to evaluate, all interested sessions are concerned
            if (!currentLocalFileResult.isPresent()) {
                concernedDataSessions.addAll(allInterestedSessions);
            } else {
                //  Only sessions that have not already tagged the record are concerned
                var currentLocalFile = currentLocalFileResult.get();
                // A record counts as handled for a session only when isTagged matches both its id
                // and its data-sync uid.
                var unTaggedInterestedSessions = allInterestedSessions.stream()
                    .filter(session -> !currentLocalFile.isTagged(session.getId(), session.getDataSyncUid()))
                    .collect(toSet());
                concernedDataSessions.addAll(unTaggedInterestedSessions);
            }
        } else {
            log.trace("BackupSessions are unconcerned with backup-excluded path={}", pathInterestInfo.path);
        }

        return concernedDataSessions;
    }

    void updateRootPaths(RootPathsUpdateEvent event) {
        //  Synchronize the update with other users of rootPaths
        List<Volume> volumes = event.getRootPaths();
        // The volume update is made while holding the rootPaths monitor.
        synchronized (rootPaths) {
            rootPaths.initialVolumes(volumes);
        }
    }

    /**
     * Returns an instance rigged for usage against the file system.
     */
    public static FileActivityHandler of(final ILocalStorageService localStorageService,
        final BackupSessionStateService backupSessionStateService,
        final IPlanNetworkService planNetworkService,
        final V3EngineSettingsService settingsService,
        final AgentEventBus<IV3EngineEvent> engineEventBus,
        final ScheduledExecutorService eventNotificationExecutorService) {
        return new FileActivityHandler(localStorageService, backupSessionStateService, planNetworkService,
            settingsService, engineEventBus, eventNotificationExecutorService, Optional.empty());
    }

    Listener getListener() {
        return fileEventListener;
    }

    /* Listener target that forwards events to the handler's non-public methods */
    public final class FileEventListener {

        public void handleFileEvent(final FileEvent event) {
            FileActivityHandler.this.handleFileEvent(event);
        }

        public void handleFileScanEvent(final FileScanEvent event) {
            FileActivityHandler.this.handleFileScanEvent(event);
        }

        public void handleRootChangedEvent(final RootChangedEvent event) {
            FileActivityHandler.this.handleRootChangedEvent(event);
        }

        /**
         * Any other event type reaching this listener is only logged.
         */
        public void handleEvent(final IEvent event) {
            log.warn("Unhandled event {}", event);
        }
    }

    //  Mockable method to enable unit testing of functions relying on file stat information
    @VisibleForTesting
    FileStat getFileStat(final File file) {
        return FileStat.getFileStat(file);
    }

    /**
     * Empty paths are rejected. /a/b becomes /a/b/, and on Windows C:\data becomes C:\data\. A
     * path already ending in the separator is returned unchanged.
     */
    static String getDirPathWithTrailingSlash(final String path) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("path cannot be empty");
        }

        String pathChar;
        if (SystemProperties.isOsIn(Os.Windows)) {
            pathChar = "\\";
        } else {
            pathChar = "/";
        }

        if (path.endsWith(pathChar)) {
            return path;
        } else {
            return path.concat(pathChar);
        }
    }

    class FileActivityHandlerStatLogger extends TimerTask {
        @Override public void run() {
            // Counters are reset after each log line, so each line covers about one 15-minute
            // period.
            log.info("{}", stats);
            stats.reset();
        }
    }

}
