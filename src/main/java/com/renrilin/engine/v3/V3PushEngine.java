/*
 * A Guava idle service for the V3 push engine whose startup and shutdown only log, together with
 * the administrative commands that drive the engine. Each command comes in two parts. An
 * AServiceCommand subclass checks the raw string arguments and hands an ApiClientCmd to
 * runtime.run, and that ApiClientCmd does the work with its injected plan, scan, settings, session
 * and local storage services. Long-running work reports progress through a monitor from
 * IAsyncTaskTrackingService, whose task id goes back in the CommandResult. Two property containers
 * hold the restart-only settings for stat throttling and the event bus executor.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;
import com.ixlatra.service.command.AServiceCommand;
import com.ixlatra.service.command.GetLogsCommand;
import com.renrilin.archive.Archive42File;
import com.renrilin.core.CommandException;
import com.renrilin.engine.diag.asynctask.AsyncTaskStatus;
import com.renrilin.engine.diag.asynctask.IAsyncTaskTrackingService;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.engine.v3.fileactivity.scan.ScheduledScanReason;
import com.renrilin.engine.v3.fileactivity.scan.UnscheduledScanReason;
import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.plan.PlanType;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringEscapeUtils;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class V3PushEngine extends AbstractIdleService implements IAuthorizedService
{
    public static final String INVALID_STAT_KEY = "INVALID_STAT";
    /**
     * Passed to the logger factory below, so every line this class logs carries this prefix.
     */
    public static final String logPrefix = "V3E::";

    @PropertyContainer
    public static class Config
    {
        /**
         * Read in seconds with a default of 60, so at most one stat message is logged per minute
         * unless overridden; changes need a restart.
         */
        @Property(name = "v3.stats.throttle", defaultValue = "60", requiresRestart = true)
        @PropertyDescription("The amount of time (in seconds) that must pass before another stat message is logged.")
        public static TimeProperty V3_STAT_THROTTLE = TimeProperty.create(TimeUnit.SECONDS);
    }

    private static final Logger log = LoggerFactory.getLogger(V3PushEngine.class, logPrefix);

    /**
     * Shared by every command in this class that runs work off the caller's thread. Cached threads
     * are created on demand and reused while idle, named V3PushEngineAsyncTask-0, -1 and so on.
     * They are daemon threads, so a running dump does not keep the JVM alive.
     */
    private static final ExecutorService asyncExecutor =
        Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("V3PushEngineAsyncTask-%d").setDaemon(true).build());

    /**
     * Package-private and injected; it does nothing beyond logging, so the service has no state to
     * set up.
     */
    @Inject
    V3PushEngine()
    {
        log.debug("Constructed");
    }

    /**
     * AbstractIdleService calls this once on start; it only records the concrete class name.
     */
    @Override
    protected void startUp() throws Exception
    {
        log.info("STARTED {}", this.getClass().getSimpleName());
    }

    /**
     * Counterpart of startUp, called once on stop; it only logs.
     */
    @Override
    protected void shutDown() throws Exception
    {
        log.info("STOPPED {}", this.getClass().getSimpleName());
    }

    /*
     * Forensics Service Commands.
     */
    public static class ScheduleForensicsSessionCommand extends AServiceCommand
    {
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {

        }
    }

    public static class DataIngestTransmitCommand extends AServiceCommand
    {
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {

        }
    }

    public static class ScanForensicsCommand extends AServiceCommand
    {
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {

        }
    }

    /*
     * Scanning Service Commands.
     */
    public static class ScanPlanCommand extends AServiceCommand
    {
        /**
         * Passes Optional.empty() for the traversal flag and ignores args, so a shell-run scan
         * always covers every backup plan with no LFV preference.
         */
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {
            runtime.run(new ScanPlanCmd(result, Optional.empty()));
        }
    }

    /**
     * Schedules an immediate full scan, either for the plan that owns one backup set or for every
     * backup plan. The result holds the async task id, so callers can follow progress.
     */
    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class ScanPlanCmd extends ApiClientCmd<Void>
    {
        @Inject
        private FileActivityService fileActivityService;
        @Inject
        private IPlanNetworkService planNetworkService;
        @Inject
        private IAsyncTaskTrackingService taskCoordinator;

        /**
         * Passed through unchanged to every rescheduleFullScanImmediately call.
         */
        final Optional<Boolean> shouldTraverseLFV;
        /**
         * Empty means scan all backup plans; present means scan only the plan mapped from this
         * backup set.
         */
        final Optional<BackupSetId> backupSetId;
        private final CommandResult result;

        public ScanPlanCmd(final CommandResult result, final Optional<Boolean> shouldTraverseLFV, final Optional<BackupSetId> backupSetId)
        {
            this.shouldTraverseLFV = shouldTraverseLFV;
            this.backupSetId = backupSetId;
            this.result = result;
        }

        /**
         * Leaves backupSetId empty, which selects the all-plans branch of exec.
         */
        public ScanPlanCmd(final CommandResult result, final Optional<Boolean> shouldTraverseLFV)
        {
            this.shouldTraverseLFV = shouldTraverseLFV;
            this.backupSetId = Optional.empty();
            this.result = result;
        }

        @Override
        public Void exec() throws CommandException
        {
            final AsyncTaskStatus taskStatus = taskCoordinator.generateTaskMonitor();
            // With a backup set, the monitor goes to exactly one scheduled scan. The command calls
            // finishTask itself only on the path where no plan is found.
            if (backupSetId.isPresent()) {
                final Optional<PlanUid> planUid = planNetworkService.getPlanUidForBackupSetId(backupSetId.get());
                if (!planUid.isPresent()) {
                    log.info("ScanPlanCmd: unable to find valid plan for backupSetId={}", backupSetId.get());
                    // No scan will ever report on this monitor, so it is finished here before
                    // returning; the result is left unset in this case.
                    taskStatus.finishTask();

                    return null;
                }

                log.debug("Scheduling scan for backupset={} plan={} shouldTraverseLFV={}", backupSetId.get(), planUid.get(), shouldTraverseLFV);
                // The monitor is handed over without finishing it here, so its completion is left
                // to the scheduled scan.
                fileActivityService.rescheduleFullScanImmediately(planUid.get(), shouldTraverseLFV, ScheduledScanReason.PRIORITIZE_REQUESTED_SCAN, Optional.ofNullable(taskStatus));
            } else {
                final Set<PlanUid> allPlans = planNetworkService.getAllPlanUids(PlanType.BACKUP);
                for (final PlanUid planUid : allPlans) {
                    log.debug("Scheduling scan for plan={} shouldTraverseLFV={}", planUid, shouldTraverseLFV);
                    // The count is raised before each hand-off, so a plan is counted before its
                    // scan can report on the monitor. With 3 plans there are 3 increments and 3
                    // scheduled scans, then the single finishTask after the loop.
                    taskStatus.incrementTaskCount();
                    fileActivityService.rescheduleFullScanImmediately(planUid, shouldTraverseLFV, ScheduledScanReason.PRIORITIZE_REQUESTED_SCAN, Optional.ofNullable(taskStatus));
                }
                // Runs once after all plans are handed off, even when the set is empty; with no
                // plans, this is the only call made on the monitor.
                taskStatus.finishTask();
            }

            // Built from the monitor's id in both branches, so the caller gets a task id they can
            // query whichever path scheduled the work.
            final String sb = "Scan scheduled.\n" +
                "Async task id=" + taskStatus.getTaskId();

            result.setResult(sb);
            return null;
        }

        public Optional<Boolean> shouldTraverseLFV()
        {
            return shouldTraverseLFV;
        }
    }

    /**
     * Takes no arguments and sets no result text; it only triggers the scan.
     */
    public static class ScanPathsCommand extends AServiceCommand
    {
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {
            runtime.run(new ScanPathsCmd());
        }
    }

    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class ScanPathsCmd extends ApiClientCmd<Void>
    {
        @Inject
        private FileActivityService fileActivityService;
        @Inject
        private V3EngineSettingsService settingsService;

        @Override
        public Void exec() throws CommandException
        {
            // Collects every watched path from the settings service and submits them as one path
            // scan marked as user requested. The two boolean flags are passed as they stand.
            final Set<PathV3> allWatchedPaths = settingsService.getAllWatchedPaths();
            fileActivityService.schedulePathScan(allWatchedPaths, true, false, UnscheduledScanReason.USER_REQUESTED_SCAN);
            return null;
        }
    }

    public static class GetScheduledBackupTimestampsCommand extends AServiceCommand
    {
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {
            runtime.run(new GetScheduledBackupTimestampsCmd(result));
        }
    }

    /**
     * Reports the scheduled backup time of every backup session in every backup plan, as a JSON
     * object keyed by session id.
     */
    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class GetScheduledBackupTimestampsCmd extends ApiClientCmd<Void>
    {
        @Inject
        private BackupSessionStateService backupSessionStateService;
        @Inject
        private IPlanNetworkService planNetworkService;

        private final CommandResult result;

        public GetScheduledBackupTimestampsCmd(final CommandResult result)
        {
            this.result = result;
        }

        @Override
        public Void exec() throws CommandException
        {
            final Set<PlanUid> allPlans = planNetworkService.getAllPlanUids(PlanType.BACKUP);
            // Keys are BackupSessionId objects. Gson writes map keys with their string form, so
            // the JSON keys are whatever BackupSessionId.toString produces.
            final Map<BackupSessionId, String> scheduledBackupTimes = new HashMap<>();
            for (final PlanUid planUid : allPlans) {
                final Set<BackupSessionId> backupSessionIds = backupSessionStateService.getBackupSessionIds(planUid);
                for (final BackupSessionId backupSessionId : backupSessionIds) {
                    // The pattern gives a two-digit year and a 12-hour clock with an AM/PM marker,
                    // and no time zone.
                    final String timeStr = Formatter.getDateString(backupSessionStateService.getScheduledBackupTimestamp(backupSessionId), "MM/dd/yy hh:mm a");
                    scheduledBackupTimes.put(backupSessionId, timeStr);
                }
            }
            // With no backup plans or sessions, the map stays empty and the result is "{}".
            result.setResult(new Gson().toJson(scheduledBackupTimes));
            return null;
        }
    }

    public static class GetLastCompletedBackupTimestampsCommand extends AServiceCommand
    {
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {
            runtime.run(new GetLastCompletedBackupTimestampsCmd(result));
        }
    }

    /**
     * Same walk over plans and sessions as GetScheduledBackupTimestampsCmd, but it reads the last
     * completed backup time from the session stats in local storage.
     */
    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class GetLastCompletedBackupTimestampsCmd extends ApiClientCmd<Void>
    {
        @Inject
        private BackupSessionStateService backupSessionStateService;
        @Inject
        private IPlanNetworkService planNetworkService;
        @Inject
        private ILocalStorageService localStorageService;

        private final CommandResult result;

        public GetLastCompletedBackupTimestampsCmd(final CommandResult result)
        {
            this.result = result;
        }

        @Override
        public Void exec() throws CommandException
        {
            final Set<PlanUid> allPlans = planNetworkService.getAllPlanUids(PlanType.BACKUP);
            final Map<BackupSessionId, String> lastBackupTimes = new HashMap<>();
            for (final PlanUid planUid : allPlans) {
                final Set<BackupSessionId> backupSessionIds = backupSessionStateService.getBackupSessionIds(planUid);
                for (final BackupSessionId backupSessionId : backupSessionIds) {
                    // Calls get directly on the Optional the stats lookup returns, so every listed
                    // session is expected to have stored stats.
                    final SessionStats backupSessionStats =
                        localStorageService.backupSessionDataGetBackupSessionStats(backupSessionId).get();

                    final String timeStr = Formatter.getDateString(backupSessionStats.getLastCompletedBackupTimestamp(), "MM/dd/yy hh:mm a");

                    lastBackupTimes.put(backupSessionId, timeStr);
                }
            }
            result.setResult(new Gson().toJson(lastBackupTimes));
            return null;
        }
    }

    /**
     * Needs exactly two numeric arguments, the plan uid then the destination guid; any other count
     * gives a usage error. A non-numeric value throws NumberFormatException out of execute.
     */
    public static class ForceBackupSessionRecoveryCommand extends AServiceCommand
    {
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {
            if (args.length == 2) {
                final PlanUid planUid = PlanUid.of(Long.parseLong(args[0]));
                final DestinationGuid destinationGuid = DestinationGuid.of(Long.parseLong(args[1]));
                runtime.run(new ForceBackupSessionRecoveryCmd(result, planUid, destinationGuid));
            } else {
                result.setUsageError();
            }
        }
    }

    /**
     * Marks one backup session for recovery by writing the RECOVER validation state into local
     * storage.
     */
    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class ForceBackupSessionRecoveryCmd extends ApiClientCmd<Void>
    {
        @Inject
        private ILocalStorageService localStorageService;
        @Inject
        private BackupSessionStateService backupSessionStateService;

        private final CommandResult result;
        private final BackupSessionId backupSessionId;

        /**
         * A backup session is identified by the pair of plan uid and destination guid, so both are
         * folded into one id here.
         */
        public ForceBackupSessionRecoveryCmd(final CommandResult result, final PlanUid planUid, final DestinationGuid destinationGuid)
        {
            this.result = result;
            this.backupSessionId = new BackupSessionId(planUid, destinationGuid);
        }

        @Override
        public Void exec() throws CommandException
        {
            final Optional<BackupSession> backupSession = backupSessionStateService.getBackupSession(backupSessionId);
            // The state is written only when the state service knows the session. An unknown id
            // changes nothing and only produces a message, not an error.
            if (backupSession.isPresent()) {
                localStorageService.backupSessionDataPutValidationState(backupSessionId, V3LocalStorage.BackupSessionDataRecord.ValidationState.RECOVER);
                result.setResult(String.format("Validation state set to 'recover' for backup session, %s",
                    backupSession.get()));
            } else {
                result.setResult(String.format("No backup session found for backup session id, %s", backupSessionId));
            }
            return null;
        }
    }


    public static class ResetIngestStateCommand extends AServiceCommand
    {
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {

        }
    }

    /**
     * Checks that the target is an existing directory before starting, so a bad path fails at once
     * with an IllegalArgumentException instead of inside the background task.
     */
    public static class DumpLocalStorageServiceCommand extends AServiceCommand
    {
        protected FileUtilityService fileUtilityService;

        public DumpLocalStorageServiceCommand()
        {
            fileUtilityService = new FileUtilityService();
        }

        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {
            // Exactly one argument, the target directory, is accepted.
            if (args.length == 1) {
                final File targetPath = fileUtilityService.newFile(args[0]);
                Preconditions.checkArgument(targetPath.exists() && targetPath.isDirectory(),
                    "Target directory, %s, does not exist or is not a directory.",
                    targetPath);
                runtime.run(new DumpLocalStorageServiceCmd(result, targetPath));
            } else {
                result.setUsageError();
            }
        }
    }

    /**
     * Writes a standard-level dump of local storage into a new folder under the target directory.
     * The dump runs on the shared background pool, and the command returns at once with an async
     * task id.
     */
    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class DumpLocalStorageServiceCmd extends ApiClientCmd<Void>
    {
        @Inject
        private ILocalStorageService localStorageService;
        @Inject
        private IPlanNetworkService planNetworkService;
        @Inject
        private IAsyncTaskTrackingService taskCoordinator;

        private final CommandResult result;
        private final File targetPath;
        protected FileUtilityService fileUtilityService;

        public DumpLocalStorageServiceCmd(final CommandResult result, final File targetPath)
        {
            this(result, targetPath, new FileUtilityService());
        }

        /**
         * Lets the file utility be supplied, so directory creation can be replaced; the public
         * constructor uses a new FileUtilityService.
         */
        DumpLocalStorageServiceCmd(final CommandResult result, final File targetPath, final FileUtilityService fileUtilityService)
        {
            this.result = result;
            this.targetPath = targetPath;
            this.fileUtilityService = fileUtilityService;
        }

        /**
         * IOException from creating the folder or from the dump is caught and logged, so the
         * caller learns of it only through the log, not the result.
         */
        void performDump()
        {
            try {
                final File dumpDir = createDumpDir(planNetworkService.getDeviceGuid().asPrimitive(), targetPath);
                localStorageService.dump(dumpDir, Archive42File.DumpLevel.STANDARD);
            }
            catch (IOException e) {
                log.warn("Unable to perform local storage dump: ", e);
            }
        }

        @Override
        public Void exec()
        {
            final AsyncTaskStatus taskStatus = taskCoordinator.generateTaskMonitor();

            // The task is finished after performDump returns, including when it caught an
            // IOException, so the monitor completes whether or not the dump succeeded.
            asyncExecutor.execute(() -> {
                performDump();
                taskStatus.finishTask();
            });

            // Set before the dump finishes, so this text means only that the dump was started.
            final String sb = "Local storage service dump initiated.\n" +
                "Async task id=" + taskStatus.getTaskId();

            result.setResult(sb);
            return null;
        }

        private File createDumpDir(final long deviceGuid, final File targetPath) throws IOException
        {
            // The folder name joins the device guid and the current millisecond time. For example,
            // device 42 at millisecond 1000 gives "local-storage-service-dump-42-1000", so
            // repeated dumps from one device get distinct folders.
            final File dumpDir =
                fileUtilityService.newFile(targetPath, String.format("local-storage-service-dump-%s-%s", deviceGuid, System.currentTimeMillis()));
            // A false return from mkdir becomes an IOException, which performDump catches and
            // logs.
            if (!fileUtilityService.mkdir(dumpDir)) {
                throw new IOException("Unable to create dump folder: " + dumpDir);
            }

            return dumpDir;
        }
    }

    public static class SendFileIdMapCommand extends AServiceCommand
    {
        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {
            // Boolean.parseBoolean is true only for "true" in any case. With no argument or any
            // other text, the map is created and also sent.
            final boolean createOnly = (args.length > 0) ? Boolean.parseBoolean(args[0]) : false;
            if (createOnly) {
                runtime.run(new CreateFileIdMapCmd(result));
            } else {
                runtime.run(new SendFileIdMapCmd(result, app));
            }
        }
    }

    /**
     * Writes a CSV mapping each path in the local file view to the FileId it has in each
     * interested backup plan. The output goes to a supplied writer, or by default to a timestamped
     * fileIdMap-<millis>.csv in the agent log directory.
     */
    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class CreateFileIdMapCmd extends ApiClientCmd<Void>
    {
        @Inject
        private ILocalStorageService localStorageService;
        @Inject
        private V3EngineSettingsService settingsService;
        @Inject
        private AgentPaths agentPaths;

        private final CommandResult result;
        private final Supplier<Writer> writerFactory;
        protected FileUtilityService fileUtilityService;

        public CreateFileIdMapCmd(final CommandResult result)
        {
            this(result, Optional.empty());
        }

        /**
         * The default supplier reads agentPaths only when it is called from exec, after field
         * injection. It does not run here, where the injected field is not yet set. A failure to
         * open the file is rethrown as DebugRuntimeException.
         */
        public CreateFileIdMapCmd(final CommandResult result, final Optional<Supplier<Writer>> writerFactory)
        {
            this.result = result;
            this.fileUtilityService = new FileUtilityService();
            this.writerFactory = writerFactory.orElse(() -> {
                try {
                    final Path logFile = agentPaths.getLogDirectory().resolve(String.format("fileIdMap-%s.csv", System.currentTimeMillis()));
                    return new FileWriter(logFile.toFile());
                }
                catch (IOException e) {
                    throw new DebugRuntimeException(e);
                }
            });
        }

        @Override
        public Void exec() throws CommandException
        {
            // Try-with-resources closes the writer whether the loop completes or throws, so the
            // CSV file is flushed and released on every path out.
            try (final PrintWriter out = new PrintWriter(writerFactory.get())) {
                final ILocalFilePathIterator iterator = localStorageService.localFileViewGetPathIterator(null);
                // The header is always written, so an empty local file view still produces a file
                // with just this line.
                out.println("path,planUid,fileId");
                // The iterator is positioned at the first path before the valid/next loop; the
                // loop advances until valid returns false.
                iterator.seekToStart();
                while (iterator.valid()) {
                    final String path = iterator.getPath();
                    final V3EngineSettingsService.PathInterestInfo info = settingsService.getInterestedPlans(new PathV3(fileUtilityService.newFile(path)));
                    // One row per interested backup plan. A path watched by two plans yields two
                    // rows with different FileIds, and a path no backup plan wants yields no row.
                    for (final PlanUid planUid : info.interestedBackupPlans) {
                        // escapeCsv quotes a path only when needed, so a path like a,b is written
                        // as "a,b" and the three columns stay aligned.
                        out.println(String.format("%s,%s,%s", StringEscapeUtils.escapeCsv(path), planUid, FileId.getFileId(planUid, path)));
                    }
                    iterator.next();
                }
                result.setResult("FileId map dump successful, logDir=" + agentPaths.getLogDirectory());
                return null;
            }
            catch (IOException e) {
                throw new CommandException(e);
            }
        }
    }

    /**
     * Builds the FileId map CSV through the parent and then ships the agent logs, which include
     * that CSV. After a successful send, it deletes the CSV files from the log directory.
     */
    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class SendFileIdMapCmd extends CreateFileIdMapCmd
    {
        @Inject
        private AgentPaths agentPaths;
        @Inject
        private GetLogsCommand getLogsCommand;

        private final CommandResult result;
        private final CPService app;

        public SendFileIdMapCmd(final CommandResult result, final CPService app)
        {
            this(result, app, Optional.empty());
        }

        SendFileIdMapCmd(final CommandResult result, final CPService app, final Optional<Supplier<Writer>> writerFactory)
        {
            super(result, writerFactory);
            this.result = result;
            this.app = app;
        }

        /**
         * Every step is gated on the result still reporting success. A failed CSV write or a
         * failed send stops the later steps, and the failure is left in the result.
         */
        @Override
        public Void exec() throws CommandException
        {
            // The parent writes the CSV to the log directory before the logs are gathered, so the
            // new map is part of what gets sent.
            super.exec();
            if (result.isSuccess()) {
                getLogsCommand.sendLogs(result, true, app);
                if (result.isSuccess()) {
                    // find matches anywhere in the name, not the whole name. So
                    // "fileIdMap-123.csv" matches, and so does any name that only contains it,
                    // such as "fileIdMap-123.csv.bak".
                    final Pattern pattern = Pattern.compile("fileIdMap-\\d+\\.csv"); // match fileIdMap-timestamp.csv
                    final File[] fileIdMaps = agentPaths.getLogDirectory().toFile().listFiles(file -> {
                        return pattern.matcher(file.getName()).find();
                    });
                    // listFiles returns null when the path is not a readable directory, which
                    // skips the cleanup.
                    if (fileIdMaps != null) {
                        for (final File fileIdMap : fileIdMaps) {
                            fileIdMap.delete();
                        }
                    }
                }
            }
            // This replaces the earlier result messages from the CSV step and the log send with
            // one summary.
            if (result.isSuccess()) {
                result.setResult("All files successfully sent.");
            }
            return null;
        }
    }

    /**
     * Its first argument names what to prune: a backup set id, a plan uid, or every backup plan's
     * global exclusions.
     */
    public static class RemoveExcludedFilesCommand extends AServiceCommand
    {
        /**
         * Each constant carries the lowercase word a user types on the command line; execute
         * lowercases its input before comparing.
         */
        protected static enum Option {
            BACKUP_SET_ID("backupsetid"), PLAN_UID("planuid"), BACKUP_PLANS("backupplans");

            private final String optionName;

            private Option(final String optionName)
            {
                this.optionName = optionName;
            }

            public String getName()
            {
                return this.optionName;
            }
        }

        @Override
        public void execute(final CommandResult result, final String... args) throws Exception
        {
            // With no arguments, a usage error is set without any message.
            if (args.length < 1) {
                result.setUsageError();
                return;
            }

            // Lowercasing makes option matching case-insensitive, so "PlanUid" and "planuid"
            // select the same branch.
            final String option = args[0].toLowerCase();
            if (option.equals(Option.BACKUP_SET_ID.getName())) {
                // The id options need exactly two arguments. An extra argument is rejected the
                // same way as a missing id, with the message naming a missing id.
                if (args.length != 2) {
                    result.setUsageError("No backup set id supplied");
                    return;
                }

                // A non-numeric id throws NumberFormatException out of execute instead of setting
                // a usage error.
                final BackupSetId backupSetId = BackupSetId.of(Long.parseLong(args[1]));
                runtime.run(RemoveExcludedFileCmd.forBackupSet(backupSetId));
            } else if (option.equals(Option.PLAN_UID.getName())) {
                if (args.length != 2) {
                    result.setUsageError("No plan uid supplied");
                    return;
                }

                final PlanUid planUid = PlanUid.of(Long.parseLong(args[1]));
                runtime.run(RemoveExcludedFileCmd.forPlan(planUid));
            } else if (option.equals(Option.BACKUP_PLANS.getName())) {
                // This branch ignores any arguments after the option word.
                runtime.run(RemoveExcludedFileCmd.forOption(Option.BACKUP_PLANS));
            } else {
                result.setUsageError("Not a known option, " + option);
            }
        }
    }

    /**
     * Removes excluded files by pruning exclusions for one plan, found directly or through a
     * backup set, or prunes global exclusions across backup plans.
     */
    @AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
    public static class RemoveExcludedFileCmd extends ApiClientCmd<Void>
    {
        @Inject
        private IPlanNetworkService planNetworkService;
        @Inject
        private FileActivityService fileActivityService;

        /**
         * Only the field matching the option is set. The factories leave backupSetId, planUid or
         * both null, so exec reads a field only in the branch for its option.
         */
        final RemoveExcludedFilesCommand.Option option;
        final BackupSetId backupSetId;
        final PlanUid planUid;

        /**
         * Private so that instances come only from the three factories, which keep the option and
         * the non-null field in step.
         */
        private RemoveExcludedFileCmd(final RemoveExcludedFilesCommand.Option option, final BackupSetId backupSetId, final PlanUid planUid)
        {
            this.option = option;
            this.backupSetId = backupSetId;
            this.planUid = planUid;
        }

        static RemoveExcludedFileCmd forBackupSet(final BackupSetId backupSetId)
        {
            return new RemoveExcludedFileCmd(RemoveExcludedFilesCommand.Option.BACKUP_SET_ID, backupSetId, null);
        }

        static RemoveExcludedFileCmd forPlan(final PlanUid planUid)
        {
            return new RemoveExcludedFileCmd(RemoveExcludedFilesCommand.Option.PLAN_UID, null, planUid);
        }

        static RemoveExcludedFileCmd forOption(final RemoveExcludedFilesCommand.Option option)
        {
            return new RemoveExcludedFileCmd(option, null, null);
        }

        @Override
        public Void exec() throws CommandException
        {
            // A backup set id is first resolved to its plan. If no plan is mapped, nothing is
            // pruned and only an info line is logged.
            if (option.equals(RemoveExcludedFilesCommand.Option.BACKUP_SET_ID)) {
                final Optional<PlanUid> planUid = planNetworkService.getPlanUidForBackupSetId(backupSetId);
                if (planUid.isEmpty()) {
                    log.info("RemoveExcludedFilesByBackupSetIdCmd: unable to find valid plan for backupSetId={}", backupSetId);
                    return null;
                }

                // The debug line is logged only after the prune call returns.
                fileActivityService.prunePlanExclusions(planUid.get());
                log.debug("Removing excluded files for backupSetId={} (planUid={})", backupSetId, planUid.get());
            } else if (option.equals(RemoveExcludedFilesCommand.Option.PLAN_UID)) {
                fileActivityService.prunePlanExclusions(planUid);
                log.debug("Removing excluded files for planUid={}", planUid);
            } else if (option.equals(RemoveExcludedFilesCommand.Option.BACKUP_PLANS)) {
                fileActivityService.pruneGlobalExclusions();
                log.debug("Removing globally excluded files for all v3 backup plans");
            } else {
                // Reached only by an Option not handled above; all three current constants have
                // their own branch.
                log.info("RemoveExcludedFilesByBackupSetIdCmd: Unknown option, {}", option);
            }

            return null;
        }

        public RemoveExcludedFilesCommand.Option getOption()
        {
            return option;
        }

        public BackupSetId getBackupSetId()
        {
            return backupSetId;
        }

        public PlanUid getPlanUid()
        {
            return planUid;
        }
    }

    /**
     * Restart-only tuning for the V3 engine event bus executor. Defaults: 1 initial thread, at
     * most 4 threads, idle threads kept 5 seconds, and a queue of 2048 entries.
     */
    @PropertyContainer
    public static final class V3EngineEventBus {
        /**
         * Private constructor: the class only holds static properties and is never instantiated.
         */
        private V3EngineEventBus() { }
        @Property(name = "v3engine-eventBus-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the event bus executor")
        public static final IntProperty INIT_THREAD_COUNT = IntProperty.create();

        @Property(name = "v3engine-eventBus-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the event bus executor")
        public static final IntProperty MAX_THREAD_COUNT = IntProperty.create();

        /**
         * Read in seconds, so the default of 5 means idle threads above the initial count can be
         * released after five seconds.
         */
        @Property(name = "v3engine-eventBus-keepAlive", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("How long to keep idle threads alive for the event bus executor")
        public static final TimeProperty KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);

        @Property(name = "v3engine-eventBus-queueSize", defaultValue = "2048", requiresRestart = true)
        @PropertyDescription("Size of queue used by the event bus executor")
        public static final IntProperty QUEUE_SIZE = IntProperty.create();
    }
}
