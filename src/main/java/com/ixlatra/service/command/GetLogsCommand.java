/*
 * Gathers the agent's log and text files into one zip in the log folder and, when the request came
 * from the server, uploads that zip to the CPC peer. execute looks for the server flag among the
 * arguments and calls sendLogs. sendLogs writes thread dumps, deletes zips older than four weeks,
 * builds the archive, and uploads it only if zipping succeeded. zip takes top-level files from the
 * log directory. On root installs or Linux it also adds per-user UI and Restore Tool logs whose
 * names are not already present, then names the archive from the GUID, a shortened computer name
 * and the current time. Failures are reported through the CommandResult, and any exception in
 * sendLogs is wrapped in a CommandException.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.core.CommandException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.lorbetec.service.AgentPaths;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@NoAuthentication
public class GetLogsCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(GetLogsCommand.class, "GetLogs:: ");

    private static final String ZIP_EXT = ".zip";
    private static final String TXT_EXT = ".txt";
    private static final String LOG_EXT = ".log";
    /**
     * The {0,number,####} pattern prints the GUID as a plain number without grouping separators,
     * so a GUID of 123456 and computer name lab_pc01_m yield cl_123456_lab_pc01_m_<time>.zip.
     */
    private static final String ZIP_FILENAME_FORMAT = "cl_{0,number,####}_{1}_{2}.zip";
    /**
     * Year, then month and day, then hour and minute, so two runs in the same minute for the same
     * GUID and computer produce the same file name.
     */
    private static final String DATE_FORMAT = "yyyy_MMdd_HHmm";

    private final AgentPaths agentPaths;
    private final FileUtilityService fileUtilityService;

    @Inject
    public GetLogsCommand(final AgentPaths agentPaths, final FileUtilityService fileUtilityService) {
        this.agentPaths = Objects.requireNonNull(agentPaths);
        this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
    }

    @Override
	public void execute(CommandResult result, final String... args) throws Exception {
        // Any argument equal to "server", ignoring case and in any position, marks the request as
        // server-initiated; other arguments are ignored.
        final boolean fromServer = Arrays.stream(args).anyMatch(arg -> Params.SERVER_INITIATED.equalsIgnoreCase(arg));
        sendLogs(result, fromServer, app);
    }

    public void sendLogs(final CommandResult result, final boolean fromServer, final CPService app) throws CommandException {
        try {
            //Adding thread dumps to the logs before zipping them
            DumpCommand.dumpAll(app);

            //do cleanup first
            cleanup();

            // zip returns null after recording an error and message on the result, which skips
            // both the upload and the path message below.
            File zipFile = zip(result, app);

            // only send to the server when a zip file was created and the request came from the server
            if (zipFile != null && result.isSuccess() && fromServer) {
                sendToCPC(zipFile, result, app);
            }

            // The path message is set whenever a zip exists, even if sendToCPC recorded an error
            // such as CPC_UNAVAILABLE.
            if (zipFile != null) {
                result.setResult("The logs have been zipped up and saved here: \n" + zipFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // Wraps every failure, including IOExceptions from listing or zipping, so callers only
            // deal with CommandException.
            throw new CommandException(e);
        }
    }

    private void sendToCPC(File zipFile, CommandResult result, CPService app) throws Exception {
        // if no CPC connected, reactivate first
        PeerController pc = app.getPeer();
        // The connection is requested first, then checked immediately; if no connected CPC is
        // available at that point, the result gets CPC_UNAVAILABLE and nothing is sent, though the
        // zip stays on disk.
        pc.connectCPC(true);

        RemotePeer cpc = pc.getCPC();
        if (cpc == null || !cpc.isConnected()) {
            log.warn("Unable to send log files to CPC.");
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        }

        log.info("Sending logs to CPC. file=" + zipFile);
        CPCLogCopier copier = new CPCLogCopier();
        copier.sendCopy(cpc, zipFile, null, result);
        log.info("Logs sent to CPC. file=" + zipFile);
    }

    private File zip(CommandResult result, CPService app) throws IOException {
        // The folder is made canonical so the startsWith check below compares canonical paths on
        // both sides; with a non-canonical folder, such as one reached through a symlink, every
        // file would fail the check.
        final File logFolder = getLogFolder().getCanonicalFile();
        // Only grab the top level files in the given directory and skip any that resolve outside of it
        File[] foundLogFiles = logFolder.listFiles(getAllLogFilesFilter());
        List<File> logFiles = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable; the empty list then
        // falls through to the "no log files" error below.
        if (foundLogFiles == null) {
            log.error("Could not access log directory '{}'", logFolder.getAbsolutePath());
        } else {
            for (File logFile : foundLogFiles) {
                // Path.startsWith compares whole name elements, so a file resolving to
                // /var/log2/a.log is rejected for the folder /var/log.
                if (!logFile.getCanonicalFile().toPath().startsWith(logFolder.toPath())) {
                    log.error("invalid log path: '{}'", logFile);
                } else {
                    logFiles.add(logFile);
                }
            }
        }

        // Without at least one file from the main log folder nothing is zipped, even if per-user
        // logs exist.
        if (logFiles.isEmpty()) {
            final String msg = String.format("No log files were found in folder %s", logFolder.getAbsolutePath());
            log.warn(msg);
            result.setError(CPErrors.Global.SYSTEM);
            result.setResult(msg);
            return null;
        } else {
            log.info("Adding {} log files to the Zip file", logFiles.size());
        }

        if (SystemProperties.isRootInstall() || SystemProperties.isOs(Os.Linux)) {
            final File[] additionalLogFiles = getUiAndRestoreToolLogs();
            if (!ArrayUtils.isEmpty(additionalLogFiles)) {
                // Names are compared ignoring case, so a per-user service.log is dropped when the
                // main folder already holds SERVICE.LOG; the logged "filtered" count is the number
                // dropped.
                final List<File> additionalLogFileList = Stream.of(additionalLogFiles)
                        .filter(perUserLog -> logFiles.stream().noneMatch(rootLog -> StringUtils.equalsIgnoreCase(rootLog.getName(), perUserLog.getName())))
                        .toList();
                log.info("Adding {} UI and Restore Tool log files to the Zip file; filtered={}", additionalLogFileList.size(), additionalLogFiles.length - additionalLogFileList.size());
                logFiles.addAll(additionalLogFileList);
            }
        }

        final File[] logFilesToZipAsArray = logFiles.toArray(File[]::new);

        // The zip file sits directly in the log folder, so its parent normally exists and mkdirs
        // runs only when that folder has disappeared since listing.
        final File zipFile = getZipFile(app);
        if (!zipFile.getParentFile().exists()) {
            boolean created = fileUtilityService.mkdirs(zipFile.getParentFile());
            if (!created) {
                String msg = "Unable to create ZIP folder within logs; zipFolder=" + zipFile.getParent();
                log.warn(msg);
                result.setError(CPErrors.Global.SYSTEM);
                result.setResult(msg);
                return null;
            }
        }

        // The archive holds the main-folder files plus any added per-user logs; getAbsoluteFile
        // gives the caller a full path for the message and the upload.
        final File zippedFile = fileUtilityService
                .zip(logFilesToZipAsArray, zipFile)
                .getAbsoluteFile();

        log.info("Logs zipped to " + zippedFile);

        return zippedFile;
    }

    // Finds the per-user log directory and returns the UI and Restore Tool log files found there.
    private File[] getUiAndRestoreToolLogs() {
        // The folder depends on the OS: with userHome /home/user on Linux the result is
        // /home/user/.lorbetec/log. Any exception, such as a missing config value, is logged and
        // yields an empty array.
        try {
            final ServiceConfig config = app.getConfig();
            final String userHome = config.userHome.getValue();

            final String perUserLogFolderPath;
            if (SystemProperties.isOs(Os.Windows)) {
                perUserLogFolderPath = String.format("%s/AppData/Local/%s/log", userHome, "LorbeTec");
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                perUserLogFolderPath = String.format("%s/Library/Logs/%s", userHome, "LorbeTec");
            } else {
                perUserLogFolderPath = String.format("%s/.lorbetec/log", userHome);
            }

            final File perUserLogFolder = fileUtilityService.newFile(perUserLogFolderPath);
            if (perUserLogFolder.exists() && perUserLogFolder.isDirectory()) {
                log.info(String.format("Folder for collecting UI and Restore Tool logs: %s", perUserLogFolder.getAbsolutePath()));
                // Only names ending in .log are taken here, unlike the main folder, which also
                // accepts .txt files and names containing .log. listFiles may return null, which
                // the caller's ArrayUtils.isEmpty check accepts.
                return perUserLogFolder.listFiles(getOnlyLogFilesFilter());
            } else {
                log.error(String.format("Folder for collecting UI and Restore Tool logs is not valid: %s", perUserLogFolder.getAbsolutePath()));
            }
        } catch (final Exception e) {
            log.error("Error locating UI and Restore Tool logs", e);
        }

        return new File[0];
    }

    private File getZipFile(final CPService app) {
        // Lowercases, removes everything except letters, digits and spaces, turns whitespace runs
        // into underscores and keeps at most 10 characters: "Lab PC-01 (main)" becomes "lab pc01
        // main", then "lab_pc01_main", then "lab_pc01_m".
        final String computerName = app.getMyComputer().getName()
                .toLowerCase()
                .replaceAll("[^a-zA-Z0-9 ]", "")
                .replaceAll("\\s+", "_")
                .trim()
                .transform(it -> StringUtils.truncate(it, 10));
        final String datetime = Time.getCurrentTimeString(DATE_FORMAT);

        final Object[] formatArgs = {app.getMyGuid(), computerName, datetime};
        final String filename = MessageFormat.format(ZIP_FILENAME_FORMAT, formatArgs);

        final File logFolder = getLogFolder();
        return fileUtilityService.newFile(logFolder, filename);
    }

    private void cleanup() {
        final File logFolder = getLogFolder();
        // A null listing from an unreadable folder is treated like an empty one; delete failures
        // are only logged and never stop the zip step.
        File[] oldFiles = logFolder.listFiles(getOldZippedLogs());
        if (ArrayUtils.isNotEmpty(oldFiles)) {
            for (File file: Objects.requireNonNull(oldFiles)) {
                String fileInfo = "file=" + file + ", lastModified=" + new Date(file.lastModified());
                boolean deleted = file.delete();
                if (deleted) {
                    log.info("DELETED file; " + fileInfo);
                } else {
                    log.warn("Failed to delete file; " + fileInfo);
                }
            }
        }
    }

    private File getLogFolder() {
        return agentPaths.getLogDirectory().toFile();
    }

    /**
     * Get a Filter for all files that end with {@value #ZIP_EXT} and have been modified more than 4 weeks
     * in the past, not hidden, not symlink
     */
    public static FileFilter getOldZippedLogs() {
        return new FileFilter() {
            public boolean accept(File file) {
                // isFile follows symlinks, so the separate symlink check is what keeps linked zips
                // from being deleted.
                boolean zipFile = file.isFile() && file.getName().endsWith(GetLogsCommand.ZIP_EXT);
                boolean isSymLink = Files.isSymbolicLink(file.toPath());

                // is it older than 4 weeks
                long lastModified = file.lastModified();
                long duration = Time.getNowInMillis() - lastModified;
                // 4 weeks
                boolean old = duration > (1000L * 60 * 60 * 24 * 7 * 4);

                return zipFile && old && !isSymLink && !file.isHidden();
            }
        };
    }

    /**
     * Get a filter for files that end with {@value #LOG_EXT}, not hidden, not symlink
     */
    public static FileFilter getOnlyLogFilesFilter() {
        return new FileFilter() {
            public boolean accept(File file) {
                // if it isn't a file than exit early
                if (!file.isFile() || file.isHidden()) {
                    return false;
                }
                
                if (Files.isSymbolicLink(file.toPath())) {
                    return false;
                }

                // is it a file we want to save
                final String fileName = file.getName();
                return fileName.endsWith(LOG_EXT);
            }
        };
    }
    
    public static FileFilter getAllLogFilesFilter() {
        return new FileFilter() {
            public boolean accept(File file) {
                // if it isn't a file than exit early
                if (!file.isFile() || file.isHidden()) {
                    return false;
                }

                if (Files.isSymbolicLink(file.toPath())) {
                    return false;
                }

                // is it a file we want to save
                final String fileName = file.getName();
                // contains rather than endsWith accepts rotated names such as service.log.1 as
                // well as service.log.
                final boolean isLogFile = fileName.contains(LOG_EXT);
                final boolean isTextFile = fileName.endsWith(TXT_EXT);
                return isLogFile || isTextFile;
            }
        };
    }

    public interface Params {
        /**
         * Matched ignoring case in execute, so "SERVER" also counts.
         */
        String SERVER_INITIATED = "server";
    }

}
