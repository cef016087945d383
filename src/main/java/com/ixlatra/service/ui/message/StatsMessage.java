/*
 * Builds a JSON snapshot of backup state for the tray UI and wraps it in a string message.
 * buildMessage calls toJSONString. That method writes the top-level keys, then passes each backup
 * client to addOutboundStats and each queued restore job to addRestoreStats. All three write into
 * one shared Gson JsonWriter, so every beginObject must be matched by an endObject across method
 * boundaries or the output is malformed. Outbound stats nest one object per target computer GUID,
 * and inside it one object per configured backup set ID.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.model.RestoreJobQueue;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.io.IOUtilService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.utils.Time;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;

public class StatsMessage extends StringMessage implements IJsonTrayMessage {
    private static final long serialVersionUID = 4670319495574431170L;
    private final static Logger log = LoggerFactory.getLogger(StatsMessage.class);

    public StatsMessage() {
        super();
    }

    /**
     * Used by buildMessage to wrap JSON that has already been built.
     */
    private StatsMessage(String json) {
        super(json);
    }

    /**
     * Catching Throwable rather than only IOException means a runtime error anywhere in
     * toJSONString still yields a message. The fallback payload sets success to false and error to
     * "SYSTEM", so the UI can tell a failure apart from an empty snapshot.
     */
    public static StatsMessage buildMessage(CPService app) {
        String json = null;
        try {
            json = toJSONString(app);
        } catch (Throwable e) {
            log.warn("Problem getting app state, " + e.getMessage(), e);
            json = "{\"success\":false,\"error\":\"SYSTEM\"}";
        }
        return new StatsMessage(json);
    }

    /**
     * Top-level keys are written in a fixed order: success, error, backupStatus, OutboundStats,
     * InboundStats and RestoreStats.
     */
    private static String toJSONString(CPService app) throws IOException {
        final BackupController bc = app.getBackupController();
        final BackupStatsSummary ss = bc.getBackupStatsSummary();

        StringWriter w = new StringWriter();
        IOUtilService ioUtil = new IOUtilService();
        try {
            JsonWriter j = new JsonWriter(w);
            // Null values are kept, so keys such as "error" and "backupNotReadyCode" always
            // appear, holding JSON null instead of being dropped.
            j.setSerializeNulls(true);
            j.beginObject();

            // success and error
            j.name("success").value(true);
            j.name("error").nullValue();

            // backup status
            j.name("backupStatus").value(ss.getBackupStatus().name());

            // start:OutboundStats
            j.name("OutboundStats").beginObject();
            // Clients whose target computer is unknown write nothing, so OutboundStats can end up
            // an empty object.
            for (IBackupClient client : bc.getBackupClients()) {
                addOutboundStats(j, app, client);
            }
            j.endObject();

            // start:InboundStats (always empty)
            j.name("InboundStats").beginObject();
            j.endObject();

            // start:RestoreStats
            j.name("RestoreStats").beginObject();
            final RestoreJobQueue queue = app.getModel().getRestoreQueue();
            // Each job becomes a child object keyed by its restore ID, for example "RestoreStats":
            // {"42": {...}}.
            for (RestoreJob job : queue.list()) {
                addRestoreStats(j, app, job);
            }
            j.endObject();

            j.endObject();
        } finally {
            // StringWriter.close has no effect on its buffer, so w.toString() below still returns
            // the written text.
            ioUtil.close(w);
        }
        return w.toString();
    }

    /**
     * Writes a name, so j must already be inside an open object. The per-computer object opened
     * here is closed at the end of the method.
     */
    public static void addOutboundStats(JsonWriter j, CPService app, IBackupClient c) throws IOException {
        final BackupSetsConfigMap sets = app.getConfig().serviceBackup.backup.backupSets;
        final BackupClientStats stats = c.getStats();
        final Computer computer = app.getComputer(c.getTargetId());
        // Returning before any name is written keeps the JSON valid when the computer is unknown.
        if (computer == null) {
            return;
        }
        app.getPeer().updateComputer(computer);
        final ArchiveMaintenanceStats archiveMaintStats = stats.getArchiveMaintenanceStats();
        final ArchiveMaintenanceStats cacheMaintStats = stats.getCacheMaintenanceStats();
        final ILicense lic = app.getModel().getLicense();

        j.name(Long.toString(computer.getGuid())).beginObject();

        // basics
        j.name("guid").value(computer.getGuid());
        j.name("backupReady").value(stats.isBackupReady());
        j.name("backingUp").value(stats.isBackingUp());
        j.name("outOfSpace").value(stats.isOutOfSpace());
        // A null maintenance stats object counts as not running, and the same holds for the cache
        // check below.
        j.name("maintaining").value(archiveMaintStats != null && archiveMaintStats.isRunning());
        j.name("maintainingCache").value(cacheMaintStats != null && cacheMaintStats.isRunning());
        j.name("validating").value(stats.isValidating());

        // connectivity
        j.name("connected").value(computer.isConnected());

        // bytes
        j.name("remoteArchiveSize").value(stats.getRemoteManifestSize());

        // rates
        j.name("completedRateInBytesPerSec").value(stats.getSessionCompletedRateInBytesPerSec());

        // codes
        j.name("backupNotReadyCode").value(stats.getBackupNotReadyCode() != null ? stats.getBackupNotReadyCode().name() : null);
        j.name("disconnectedCode").value(computer.getDisconnectedCode().name());

        // performance
        j.name("sendRateInBytesPerSec").value(stats.getSendRateInBytesPerSec());

        // Backup sets with no entry in the config map are logged at debug level and skipped, so
        // only configured sets appear under a computer.
        final Collection<FileTodoStats> todoStats = stats.getAllFileTodoStats();
        for (FileTodoStats fts : todoStats) {
            final BackupSetConfig set = sets.get(fts.getBackupSetId());
            if (set == null) {
                log.debug("No backup set config for backupSetId={}", fts.getBackupSetId());
                continue;
            }
            // The scan stats are optional. When they are absent, "scanning" is false and the same
            // Optional is passed into the rule helpers below.
            final Optional<IScanStats> ss = app.getBackupController().getScanStats(set.getId());
            final ServiceBackupConfig conf = app.getConfig().serviceBackup;
            final long nextBackup = CPClientRule.getNextBackup(fts, lic);
            final FileTodo sendingFts = fts.getSendingFileTodo();
            final FileTodo analyzingFts = fts.getAnalyzingFileTodo();

            j.name(set.getId().toString());
            j.beginObject();
            // basics
            j.name("setId").value(set.getId().toString());
            // The warning and severe minute thresholds come from the service backup config and are
            // read on every call.
            final CPRule.BackupStatus backupStatus = CPClientRule.getComputerBackupStatus(computer, set, ss, fts, lic,
                    conf.minutesUntilWarning.getValue(), conf.minutesUntilSevere.getValue());
            j.name("status").value(backupStatus.name());
            j.name("scanning").value(ss.isPresent() && ss.get().isScanning());
            j.name("selectedForBackup").value(fts.isSelectedForBackup());
            j.name("paused").value(fts.isPaused());
            final long remainingResumeInMillis = fts.getRemainingResumeInMillis();
            // A positive remaining pause becomes an absolute epoch time. For example, now =
            // 1,000,000 ms plus 60,000 ms remaining gives resumeTime 1,060,000. Otherwise the key
            // holds the string "0".
            if (remainingResumeInMillis > 0) {
                long resumeTime = Time.getNowInMillis() + remainingResumeInMillis;
                j.name("resumeTime").value(resumeTime);
            } else {
                j.name("resumeTime").value("0");
            }
            j.name("completedRatio").value(CPClientRule.getBackupCompletedRatio(ss, fts));
            j.name("nextBackupTime").value(nextBackup);
            j.name("lastBackupTime").value(fts.getLastBackupTimestamp());
            j.name("lastCompletedBackupTime").value(fts.getLastCompletedBackupTimestamp());

            // start:sendingFileTodo
            j.name("sendingFileTodo").beginObject();
            j.name("doneSending").value(sendingFts != null && sendingFts.isDoneSending());
            j.name("completionRatio").value(sendingFts != null ? sendingFts.getCompletionRatio() : 0D);
            j.name("file").value(getTodoFilename(sendingFts));
            j.endObject();

            // start:analyzingFileTodo
            j.name("analyzingFileTodo").beginObject();
            j.name("doneAnalyzing").value(analyzingFts != null && analyzingFts.isDoneSending());
            j.name("completionRatio").value(analyzingFts != null ? analyzingFts.getCompletionRatio() : 0D);
            j.name("file").value(getTodoFilename(analyzingFts));
            j.endObject();

            // more stats
            j.name("estimatedTimeRemainingInSec").value(fts.getEstimatedTimeRemaining(true,
                    stats.getSessionCompletedRateInBytesPerSec()));
            j.name("numRemainingFiles").value(CPRule.getRemainingFilesToBackup(ss, fts, true));
            j.name("numRemainingBytes").value(fts.getNumRemainingSourceBytesAdjustedWithTodo());
            j.name("numBytesScanned").value(fts.getNumBytesScanned());
            j.name("numFilesScanned").value(fts.getNumFilesScanned());

            // withinSchedule starts as true and stays true for an always-run window; only other
            // windows are checked with within(). The start time is parsed as HH:mm and reformatted
            // in the default locale's short time style, so "14:30" can become "2:30 PM".
            final RunWindow window = set.backupRunWindow.getValue();
            String timeValue = window.getStartTimeOfDay();
            boolean withinSchedule = true;
            try {
                if (!window.isAlwaysRun()) {
                    withinSchedule = window.within();
                }
                Date d = Time.parseDateFromString("HH:mm", timeValue);
                DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                timeValue = df.format(d);
            } catch (ParseException e) {
                log.warn(e.getMessage(), e);
            }
            j.name("withinSchedule").value(withinSchedule);
            j.name("scheduledTime").value(timeValue);
            j.endObject();
        }
        // Closes the per-computer object opened under the GUID name.
        j.endObject();
    }

    private static String getTodoFilename(FileTodo todo) {
        String filename = null;
        if (todo != null) {
            BackupFile bfile = todo.getBackupFile();
            if (bfile != null) {
                File file = bfile.getSourceFile();
                if (file instanceof ResourceFile) {
                    file = ((ResourceFile) file).getActualFile();
                }
                filename = CPFormatter.getPath(file);
            }
        }
        return filename;
    }

    /**
     * Restore stats are looked up by the job's target ID, and a missing stats object reports
     * restoring as false.
     */
    public static void addRestoreStats(JsonWriter j, CPService app, RestoreJob job) throws IOException {
        RestoreStats stats = app.getBackupController().getRestoreStats(job.getTargetId());
        j.name(Long.toString(job.getRestoreId())).beginObject();

        // basics
        j.name("id").value(job.getRestoreId());
        j.name("targetGuid").value(job.getTargetId());
        j.name("sourceGuid").value(job.getSourceId());
        j.name("restoring").value(stats != null && stats.isRestoring());
        j.endObject();
    }

    /**
     * The serialVersionUID doubles as the remote message ID, so changing one changes the other.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
