/*
 * Works on the files a restore leaves in the restore path. getUserProfileNames reads ScanState.log
 * there, captures the timestamped "System information:" block and returns the account names whose
 * line reports a profile. flattenRestorePathDirectory moves every file from nested directories up
 * into the restore path itself and deletes the emptied directories, working depth first through
 * flatten. Both methods use MigrationUtils.getRestorePath, so the log and files must already be in
 * that directory.
 */
package com.ixlatra.service.migration;

import com.renrilin.core.CommandException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class USMTFileManipulationTools {
    protected FileUtilityService fileUtilityService = new FileUtilityService();
    private static final Logger log = LoggerFactory.getLogger(USMTFileManipulationTools.class, "USMT:: ");


    /**
     * Parse the ScanState.log file in the restore path and return the names of the Windows users that have
     * a profile.
     *
     * @return A list of user profile names found in the ScanState.log file
     */
    public List<String> getUserProfileNames() {
        // The log is expected directly in the restore path, e.g.
        // <cache>/user_settings/USMT/ScanState.log.
        return getUserProfileNames(MigrationUtils.getRestorePath() + "/ScanState.log");
    }

    protected List<String> getUserProfileNames(final String logFilePath) {

        File scanStateLog = fileUtilityService.newFile(logFilePath);
        // A missing log throws CommandException; an empty result list means only that the block or
        // matching lines were absent.
        if (!scanStateLog.exists()) {
            throw new CommandException("Unable to get windows profile user names. No ScanState.log file was found in location: {}",
                                       scanStateLog.getAbsolutePath());
        }

        List<String> systemInfoBlockLines = new ArrayList<String>();
        String line = "";
        try (BufferedReader br = new BufferedReader(new FileReader(scanStateLog))) {

            boolean captureLine = false;
            final Pattern isSystemInformationLine =
                    Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}, Info.* System " +
                                    "information:$");
            // Any line starting with a date, a time and a comma ends the capture; indented lines
            // inside the block do not start with a timestamp and are kept.
            final Pattern isALineThatStartsWithTimestamp = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2},");

            final Matcher lineCaptureStartMatcher = isSystemInformationLine.matcher("");
            final Matcher lineCaptureStopMatcher = isALineThatStartsWithTimestamp.matcher("");

            // Capture the system information block, which ends at the next timestamped line.
            while ((line = br.readLine()) != null) {
                lineCaptureStartMatcher.reset(line);
                lineCaptureStopMatcher.reset(line);
                // The start test runs before the stop test, so the header line, which also starts
                // with a timestamp, opens the block and is captured instead of ending it.
                if ((line.trim().length() > 0) && lineCaptureStartMatcher.find()) {
                    captureLine = true;
                } else if (captureLine && lineCaptureStopMatcher.find()) {
                    // The stop line itself is not captured and reading ends there, so only the
                    // first block in the log is used.
                    break;
                }
                if (captureLine) {
                    systemInfoBlockLines.add(line);
                }
            }
        } catch (IOException e) {
            // Read failures are rethrown as CommandException without the IOException as cause.
            throw new CommandException("Failed to read windows user profile information from the ScanState.log file.");
        }
        if (systemInfoBlockLines.isEmpty()) {
            log.debug("No windows user profiles were found in the ScanState.log file. log path: {}", logFilePath);
        }
        final List<String> userNames = new ArrayList<>();
        for (String sysInfoLine : systemInfoBlockLines) {
            if (sysInfoLine.contains("has profile: Yes")) {
                sysInfoLine = sysInfoLine.trim();
                final String userNameString = sysInfoLine.substring(0, sysInfoLine.indexOf(", administrator:"));
                log.debug("Found windows user: {} with a profile in the ScanState log.", userNameString);
                userNames.add(userNameString);
            }
        }

        return userNames;

    }

    /**
     * Move all files below the restore path into the top level restore path and remove the emptied
     * subdirectories. A file that already exists in the top level with the same name is replaced.
     *
     * @throws IOException if a file cannot be moved or deleted
     */
    public void flattenRestorePathDirectory() throws IOException {
        flatten(fileUtilityService.newFile(MigrationUtils.getRestorePath()),
                fileUtilityService.newFile(MigrationUtils.getRestorePath()));
    }

    /**
     * Both arguments must exist; destination is the top-level restore directory and stays fixed
     * through the recursion while directory descends.
     */
    protected void flatten(final File directory, final File destination) throws IOException {
        if (directory == null || !directory.exists()) {
            throw new IOException("The source directory is null or does not exist.");
        }

        if (destination == null || !destination.exists()) {
            throw new IOException("The destination directory is null or does not exist.");
        }

        File[] filesToMove = directory.listFiles();

        // requireNonNull throws NullPointerException when listFiles returns null, for example when
        // directory is a plain file or cannot be listed.
        for (File aFile : Objects.requireNonNull(filesToMove)) {
            if (aFile.isDirectory()) {
                // Recursion comes before the delete because delete fails on a non-empty directory.
                // Example: restore/a/b/x.txt moves to restore/x.txt, then b is deleted, then a.
                flatten(aFile, destination);
                if (!aFile.delete()) {
                    throw new IOException("Failed to delete file:" + aFile.getAbsolutePath());
                }
            } else {
                // don't re-move files that are already in the right location
                if (aFile.getParentFile().getAbsolutePath().equals(destination.getAbsolutePath())) {
                    continue;
                }
                File existingFile = fileUtilityService.newFile(destination, aFile.getName());
                // A same-named file in the destination is deleted first, so when two
                // subdirectories hold the same name the one moved last wins, in the order
                // listFiles returns.
                if (existingFile.exists() && !existingFile.delete()) {
                    throw new IOException("Failed to delete the existing file:" + aFile.getAbsolutePath() +
                                          ", from the destination folder:" +
                                          destination.getAbsolutePath());
                }

                // renameTo signals failure only by returning false, which becomes an IOException;
                // moves and deletions made before it are not undone.
                if (!aFile.renameTo(fileUtilityService.newFile(destination, aFile.getName()))) {
                    throw new IOException("Could not move file from: " + aFile.getAbsolutePath() + " to: " +
                                          destination.getAbsolutePath());
                }
            }
        }
    }

}
