/*
 * Runs Windows user-migration jobs with USMT, either a backup that captures settings into a MIG
 * file or an import that loads them with caller-supplied arguments. Jobs run one at a time on a
 * single background worker, gated by a static status guarded by statusMonitor. A backup job first
 * makes sure the migration backup directory is selected in a backup set, then runs USMT, records
 * the attempt time and the MIG path in universal storage, and reports a MigrationFileStatus to the
 * authority. Later, when a file backup finishes for that recorded MIG path, a
 * MigrationFileBackupStatus is sent. Import jobs report completion to the restore service and the
 * UI.
 */
package com.ixlatra.service.migration;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.UIController;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.backup.FileBackupDoneServiceEvent;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.engine.v3.fileactivity.scan.UnscheduledScanReason;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.BackupSetId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.renrilin.os.win.IWindowsFileMetadata;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ServiceProxy;
import com.renrilin.service.backup.BackupService;
import com.renrilin.service.peer.AuthorityMessenger;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.watcher.SystemWatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@AuthScope
public class MigrationService extends AbstractIdleService implements IMigrationService
{
    @PropertyContainer
    public static class Properties
    {
        /**
         * Read again at every job start, since requiresRestart is false, and passed to the USMT
         * factory as a string.
         */
        @Property(
                name = "c42.user.migration.usmtBinPath",
                defaultValue = "./USMT",
                requiresRestart = false)
        @PropertyDescription("The location of USMT.")
        public static PathProperty USMT_PATH = PathProperty.create();
    }

    private static final Logger log = LoggerFactory.getLogger(MigrationService.class, "USMT:: ");

    @Inject
    private UniversalStorageService universalStorageService;
    @Inject
    private EventBus eventBus;
    @Inject
    private IServiceModel serviceModel;
    @Inject
    private IServiceConfig serviceConfig;
    @Inject
    private BackupService backupService;
    @Inject
    private UIController uiController;
    @Inject
    private ICPNative icpNative;
    @Inject
    private IWindowsFileMetadata windowsFileMetadata;
    @Inject
    private AuthorityMessenger messenger;
    @Inject
    private PeerService peerService;
    @Inject
    private IMigrationRestoreService migrationRestoreService;
    @Inject
    private ServiceProxy serviceProxy;
    @Inject
    private FileActivityService fileActivityService;
    @Inject
    private USMTArgumentsBuilder argumentsProvider;
    @Inject
    private FileUtilityService fileUtilityService;

    /**
     * Universal-storage key for the full path of the last MIG file a successful backup produced;
     * it is read back on startup and overwritten after each successful backup that reports an
     * output path.
     */
    private static final String MIGRATION_LAST_SCANSTATE_SUCCESS_OUTPUT_PATH = "LAST_SCANSTATE_SUCCESS_OUTPUT_DIR";
    /**
     * Universal-storage key for the epoch milliseconds of the last backup attempt; it is written
     * after every backup run that returns, whether it succeeded or failed.
     */
    private static final String MIGRATION_LAST_SCANSTATE_ATTEMPT_MS = "LAST_SCANSTATE_ATTEMPT_MS";
    /**
     * Name of the backup set created when every existing set is locked or none exists.
     */
    private static final String USMT_BACKUP_SET_NAME = "USMTBackupSet";

    /**
     * Returned by getFrequency when the migration config has no frequency value.
     */
    static final int DEFAULT_FREQUENCY = 3;

    @PropertyContainer
    public static final class Config
    {
        /**
         * Honoured only after a successful backup, and only when addPathToBackupSet added the
         * directory during that run and so returned an id.
         */
        @Property(
                name = "c42.migration.rescan",
                defaultValue = "false",
                requiresRestart = false)
        @PropertyDescription("Rescan the USMT directory after creating a new MIG file.")
        public static final BooleanProperty RESCAN = BooleanProperty.create();
    }

    // -- VARIABLES ----------------------------------------------------

    private final static Object statusMonitor = new Object();
    /**
     * Static, so it is shared by every instance; Stopped means idle, and startJob sets BackingUp
     * or Restoring while UsmtWorker.call resets it to Stopped in its finally block.
     */
    private static Status status = Status.Stopped;

    private final ExecutorService worker;
    private final IUsmtFactory usmtFactory;
    private final MigrationScheduler migrationScheduler;
    private final MigrationUtilService migrationUtilService;
    /**
     * Set once by shutDown and read by startJob under the monitor; volatile makes the write from
     * the shutdown thread visible there.
     */
    private volatile boolean stopped;
    // Will hold the full path to the last created MIG file
    private volatile Optional<String> lastCreatedMigFilePath = Optional.empty();

    // -- METHODS ---------------------------------------------------------

    // -- LIFE CYCLE --//

    MigrationService()
    {
        usmtFactory = new USMT.UsmtFactory();
        migrationScheduler = new MigrationScheduler(this);
        migrationUtilService = new MigrationUtilService();

        // A single thread means submitted jobs can never run in parallel; as a daemon it does not
        // keep the process alive.
        worker = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("MigrationService-%d").setDaemon(true).build());
    }

    /**
     * Only migrationUtilService is null-checked; the factory and executor are stored as given.
     */
    MigrationService(final IUsmtFactory factory, final MigrationUtilService migrationUtilService,final ExecutorService worker){
        this.usmtFactory = factory;
        this.migrationScheduler = new MigrationScheduler(this);
        this.migrationUtilService = Objects.requireNonNull(migrationUtilService);
        this.worker = worker;
    }

    @Override
    protected void startUp() throws Exception
    {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();

        // Loading runs on its own thread, so startUp returns before the stored path is known.
        initializeLastCreatedMigFilePath();
        // Registration is what routes FileBackupDoneServiceEvent to
        // handleFileBackupDoneServiceEvent; shutDown undoes it.
        eventBus.register(this);
        SystemWatcher.addSystemCheck(migrationScheduler);

        log.info("STARTED Migration Service in {}", sw);
    }

    @Override
    protected void shutDown() throws Exception
    {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();

        // Setting the flag first makes startJob reject new jobs while the worker is being shut
        // down.
        this.stopped = true;
        // shutdownNow interrupts a running job, and the wait is capped at five seconds, so a job
        // that ignores interrupts may still be running when shutdown continues.
        worker.shutdownNow();
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (final InterruptedException ignored) {
            // Don't care at shutdown!
        }

        SystemWatcher.removeSystemCheck(migrationScheduler);
        eventBus.unregister(this);

        log.info("STOPPED Migration Service in {}", sw);
    }

    void initializeLastCreatedMigFilePath(){
        // awaitRunning blocks until universal storage is up, which is why this runs on a separate
        // daemon thread; until it finishes, lastCreatedMigFilePath stays empty and backup-done
        // events match nothing.
        final Thread newThread = new Thread(() -> {
            serviceProxy.awaitRunning(universalStorageService);
            lastCreatedMigFilePath = universalStorageService.getPropertyString(MIGRATION_LAST_SCANSTATE_SUCCESS_OUTPUT_PATH);
            log.debug("Loaded the lastCreatedMigFilePath from UniversalStorage. lastCreatedMigFilePath = {}", lastCreatedMigFilePath.orElse("NO_VALUE_FOUND_IN_UNIVERSAL_STORAGE"));
        });
        newThread.setDaemon(true);
        newThread.start();
    }

    MigrationUtilService getMigrationUtilService()
    {
        return migrationUtilService;
    }

    @Override
    public Status getStatus()
    {
        synchronized (statusMonitor) {
            return status;
        }
    }

    void setStatus(final Status s)
    {
        synchronized (statusMonitor) {
            status = s;
        }
    }

    @Override
    public boolean backup()
    {
        return startJob(USMT.JobType.Backup, null);
    }

    @Override
    public boolean importSettings(final String userProfileLoadStateArgs)
    {
        // A null argument throws IllegalArgumentException; only backup passes null.
        Preconditions.checkArgument(userProfileLoadStateArgs != null);
        return startJob(USMT.JobType.Import, userProfileLoadStateArgs);
    }

    /**
     * The busy check, the stopped check and the status change all happen under statusMonitor, so
     * two concurrent callers cannot both start a job. For example, calling backup while the status
     * is Restoring logs and returns false without creating a USMT instance.
     */
    private boolean startJob(final USMT.JobType jobType, final String userProfileLoadStateArgs)
    {
        synchronized (statusMonitor) {
            if (status != Status.Stopped) {
                log.info("User migration job already in progress; unable to start {}; currentStatus={}", jobType, status);
                return false;
            }

            if (this.isStopped()) {
                log.warn("Cannot start {} migration job, service is stopped", jobType);
                return false;
            }

            final USMT usmt = usmtFactory.newUsmt(this.icpNative, this.windowsFileMetadata, this.uiController, Properties.USMT_PATH.getValue().toString(), jobType, argumentsProvider, userProfileLoadStateArgs);

            log.info("Starting user migration job: {}", usmt);
            // The status is set before submission, so every other startJob call fails until the
            // worker's finally block resets it.
            setStatus((jobType == USMT.JobType.Backup) ? Status.BackingUp : Status.Restoring);

            // The returned Future is discarded; failures are handled and logged inside
            // UsmtWorker.call.
            worker.submit(createUsmtWorker(jobType, usmt));
            return true;
        }
    }

    protected Optional<String> getLastCreatedMigFilePath(){
        return this.lastCreatedMigFilePath;
    }

    UsmtWorker createUsmtWorker(final USMT.JobType jobType, final USMT usmt){
        return new UsmtWorker(jobType, usmt);
    }

    @Override
    public int getFrequency()
    {
        // A configured value wins; otherwise the default of 3 is used.
        if (this.serviceConfig.getConfig().migrationConfig.migrationFrequency.hasValue()) {
            return this.serviceConfig.getConfig().migrationConfig.migrationFrequency.getValue();
        }
        return DEFAULT_FREQUENCY;
    }

    @Override
    public boolean isEnabled()
    {
        // Only Windows is supported
        if (SystemProperties.isOs(Os.Windows)) {
            // Off Windows this method always returns false; on Windows it is false unless the
            // config holds an explicit value.
            final ConfigItem<Boolean> enabled = this.serviceConfig.getConfig().migrationConfig.migrationEnabled;
            if (enabled.hasValue()) {
                return enabled.getValue();
            }
        }

        return false;
    }

    @Override
    public long getLastMigrationBackupAttemptMs() {
        // Returns 0 when no backup attempt has been recorded.
        return this.universalStorageService.getPropertyLong(MIGRATION_LAST_SCANSTATE_ATTEMPT_MS).orElse(0l);
    }

    /**
     * Checks every backup set for the path, locked sets included, and returns empty without
     * changes if any set already selects it. Otherwise the first set where neither the set nor its
     * path set is locked is chosen, or a new set is created. The path is added, USMTEnabledEvent
     * is posted, the config is saved, and the set's id is returned.
     */
    Optional<BackupSetId> addPathToBackupSet(final ServiceConfig config, final PathV3 expectedBackupPath)
    {

        try {
            BackupSetConfig backupSet = null;
            final List<BackupSetConfig> backupSets = config.getServiceBackupConfig().getBackupConfig().getBackupSetsConfigMap().values();
            for (final BackupSetConfig set : backupSets) {
                final PathSetConfigItem pathSet = getPathSetFromBackupSet(set);

                // Matching is by compare path, so the loop returns at the first set already
                // holding the path, even after a candidate was chosen.
                if(pathSetContainBackupPath(pathSet, expectedBackupPath)){
                    log.debug("The USMT file storage location is already part of a backupSet. expectedBackupPath={}, backupSet={}.", expectedBackupPath.getComparePath(), set.toString());
                    return Optional.empty();
                }

                if(set.isLocked() || pathSet.isLocked()){
                    log.debug("Skipping locked backup set. backupSet = {}", set.toString());
                }else if(backupSet == null){
                    backupSet = set;
                }
            }

            if(backupSet == null){
                final String printJobBackupSetName = USMT_BACKUP_SET_NAME;
                log.debug("No backupSet was found. Creating a new backupSet to hold printJob data files. backupSetName = {}", printJobBackupSetName);
                backupSet = this.serviceConfig.getConfig().getServiceBackupConfig().getBackupConfig().getBackupSetsConfigMap().addNewBackupSet(printJobBackupSetName);
            }

            this.migrationUtilService.initMigrationBackupDirectory();
            final PathSetConfigItem pathSet = getPathSetFromBackupSet(backupSet);
            pathSet.addPath(expectedBackupPath);

            // A set without an id throws here; the catch below then returns empty.
            final BackupSetId backupSetId = backupSet.getBackupSetId().orElseThrow();
            final USMTEnabledEvent usmtEnabledEvent = new USMTEnabledEvent(backupSetId);
            this.eventBus.post(usmtEnabledEvent);
            log.info("Added USMT file storage location to backup set; expectedBackupPath={}, backupSetId = {}",  expectedBackupPath, backupSet.getBackupSetId());

            this.serviceConfig.saveConfig();
            return backupSet.getBackupSetId();
        } catch (final Exception e) {
            log.warn("An Error occurred while trying to add the USMT file storage location to the users backupSet. {}", e);
            return Optional.empty();
        }

    }

    /**
     * Two paths match when their compare paths are equal, not their raw strings.
     */
    boolean pathSetContainBackupPath(final PathSetConfigItem pathSet, final com.renrilin.io.path.Path expectedPath){
        return pathSet.getValue().getAllSelectedPaths().stream()
                .anyMatch(selectedPath -> selectedPath.getComparePath().equals(expectedPath.getComparePath()));
    }

    PathSetConfigItem getPathSetFromBackupSet(final BackupSetConfig backupSetConfig){
        return backupSetConfig.backupPaths.pathSet;
    }

    /**
     * Executes one job on the worker thread and always leaves the status at Stopped when it
     * finishes.
     */
    class UsmtWorker implements Callable<USMTReturn>
    {
        final USMT.JobType jobType;
        final USMT usmt;

        UsmtWorker(final USMT.JobType type, final USMT usmt)
        {
            this.jobType = type;
            this.usmt = usmt;
        }

        /**
         * A blank output path stores nothing and returns false; otherwise the path's separators
         * are fixed, and the result is persisted, cached in lastCreatedMigFilePath and put on the
         * status message. call ignores the return value.
         */
        boolean placeUsmtOutputPathInPersistantStorage(final USMTReturn result, final SystemMigrationMessages.MigrationFileStatus.Builder messageBuilder){
            if (StringUtils.isNotBlank(result.getUsmtOutputPath())) {
                final String fullMigFilePath = migrationUtilService.getMigFilePathWithFixedSeparators(result.getUsmtOutputPath());

                log.debug("SCANSTATE job successful. Path to newly created MIG file = {}, result = {}", fullMigFilePath, result);
                universalStorageService.setPropertyString(MIGRATION_LAST_SCANSTATE_SUCCESS_OUTPUT_PATH, fullMigFilePath);
                // Updating the cached value lets the backup-done handler recognise the new MIG
                // file without reading storage again.
                lastCreatedMigFilePath = Optional.of(fullMigFilePath);

                messageBuilder.setMigrationFilePath(fullMigFilePath);
                return true;
            } else {
                log.warn("USMT job completed successfully, but no output path was found. Unable to determine if the created MIG file was backed up. jobType = {}, result = {}",
                        jobType, result);
                return false;
            }
        }

        @Override
        public USMTReturn call() {
            USMTReturn result = null;
            try {
                Optional<BackupSetId> backupSetId = Optional.empty();
                final PathV3 expectedBackupPath = new PathV3(getMigrationUtilService().getBackupPath(), true);
                final ServiceConfig config = serviceConfig.getConfig();

                if (jobType == USMT.JobType.Import) {
                    uiController.sendMigrationImportStarted(null);
                } else if (jobType == USMT.JobType.Backup) {
                    // Old local MIG versions are pruned before the path is registered and the new
                    // capture is made.
                    getMigrationUtilService().pruneLocalMigFileVersions();
                    backupSetId = addPathToBackupSet(config, expectedBackupPath);
                }

                // If this throws, result stays null, the catch logs the error, and null is
                // returned.
                result = usmt.runJob();

                if (jobType == USMT.JobType.Backup) {
                    universalStorageService.setPropertyLong(MIGRATION_LAST_SCANSTATE_ATTEMPT_MS, Time.getNowInMillis());
                    final SystemMigrationMessages.MigrationFileStatus.Builder messageBuilder = createMigrationFileStatusMessageBuilder();

                    if (result.isSuccess()) {
                        log.debug("USMT job successful, updating config and backupset; jobType={}, result={}", jobType, result);
                        placeUsmtOutputPathInPersistantStorage(result, messageBuilder);

                        // Both a full backup rescan of the set and a path scan of the directory
                        // are requested, so the new MIG file can be picked up promptly.
                        if(Config.RESCAN.getValueAsPrimitive() && backupSetId.isPresent()){
                            log.debug("Rescanning USMT directory for backupSetId={}", backupSetId.get());
                            backupService.rescan(false, true, backupSetId.get().asPrimitive());
                            fileActivityService.schedulePathScan(Collections.singleton(expectedBackupPath), true, false, UnscheduledScanReason.DIR_REQUIRES_SCAN);
                        }

                    } else {
                        log.warn("USMT job failed, deleting temp dir; jobType={}, result={}, tempDir={}", jobType, result, usmt.getOutputPath());

                        // On failure the job's output directory is deleted recursively, so a
                        // partial capture is not left to be backed up.
                        final File file = Paths.get(usmt.getOutputPath()).toFile();
                        fileUtilityService.deleteAll(file, true, true);
                    }

                    // The timestamp, success flag, USMT code and message are set for both
                    // outcomes; the MIG path is present only after a success with an output path.
                    messageBuilder.setTimestamp(Time.getNowInMillis());
                    messageBuilder.setSuccess(result.isSuccess());
                    messageBuilder.setUsmtCode(result.getCode());
                    messageBuilder.setUsmtMessage(result.getMessage());

                    // When not logged in, the message is logged and dropped; nothing here queues
                    // it for later.
                    if(peerService.isCPCLoggedIn()) {
                        final SystemMigrationMessages.MigrationFileStatus message = messageBuilder.build();
                        log.debug("Attempting to send MigrationFileStatus message to Authority server. message = {}", message);
                        messenger.safeSendMessage(message);
                    }else{
                        log.warn("Unable to send MigrationFileStatus message to authority. The endpoint is not currently connected to the Authority.");
                    }

                } else if (jobType == USMT.JobType.Import) {
                    // A null error tells the restore service and the UI that the import succeeded.
                    Enum<?> error = null;
                    if (result.isSuccess()) {
                        log.debug("USMT job successful; jobType={}, result={}", jobType, result);
                    } else {
                        log.warn("USMT job failed; jobType={}, result={}", jobType, result);
                        error = CPErrors.Migration.IMPORT_FAILED;
                    }
    
                    migrationRestoreService.setCompleted(error);
                    uiController.sendMigrationImportStopped(error);
                }
            } catch (final Exception e) {
                log.error("Failed to run the migration job successfully; jobType={}, usmt={}", jobType, usmt, e);
            } finally {
                // Resetting here, even after an exception, is what lets the next startJob call
                // succeed.
                setStatus(Status.Stopped);
                log.info("USMT job finished; result={}", result);
            }
            return result;
        }
    }

    SystemMigrationMessages.MigrationFileStatus.Builder createMigrationFileStatusMessageBuilder()
    {
        return SystemMigrationMessages.MigrationFileStatus.newBuilder();
    }

    public boolean isStopped()
    {
        return stopped;
    }

    /**
     * Sends the backup status only when the backed-up file's source path compares equal (result 0)
     * to the last created MIG path; with no cached path, nothing is sent.
     */
    @Subscribe
    public void handleFileBackupDoneServiceEvent(final FileBackupDoneServiceEvent event){
        final IFileVersion fv = event.getEvent().getFileVersion();
        final String fileSourcePath = fv.getBackupFile().getSourcePath();

        getLastCreatedMigFilePath()
                .filter(path -> fileUtilityService.compareSafePaths(fileSourcePath, path) == 0)
                .ifPresent(this::sendMigrationFileBackupStatusMessage);
    }

    protected void sendMigrationFileBackupStatusMessage(final String backedUpFilePath){
        final com.renrilin.protos.shared.migration.SystemMigrationMessages.MigrationFileBackupStatus.Builder messageBuilder = SystemMigrationMessages.MigrationFileBackupStatus.newBuilder();
        messageBuilder.setMigrationFilePath(backedUpFilePath);
        final SystemMigrationMessages.MigrationFileBackupStatus message = messageBuilder.build();

        // Uses the same login gate as the MigrationFileStatus message, so an unsent status is not
        // retried by this class.
        if(peerService.isCPCLoggedIn()) {
            log.debug("Attempting to send MigrationFileBackupStatus message to Authority server. message = {}", message);
            messenger.safeSendMessage(message);
        }else{
            log.warn("Unable to send MigrationFileBackupStatus message to authority. The endpoint is not currently connected to the Authority.");
        }
    }
}
