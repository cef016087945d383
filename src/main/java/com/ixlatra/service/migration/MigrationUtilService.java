/*
 * Instance-level wrapper around the static MigrationUtils helpers for locating, creating and
 * cleaning the settings-migration directories, plus two operations of its own.
 * pruneLocalMigFileVersions lists the backup directory, orders its entries oldest first by
 * modification time and deletes from the front until fewer than the configured keep count remain.
 * updateLastModified rewrites each file version's source modification time with the number in its
 * trailing "usmt_<digits>" path segment, the same shape that generateBackupOutputPath produces.
 * File access goes through the fileUtilityService field and two package-private methods, so either
 * can be replaced.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.CpsProperty;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MigrationUtilService {
    private static final Logger log = LoggerFactory.getLogger(MigrationUtilService.class, "USMT:: ");
    /**
     * Re-exported from MigrationUtils, so callers of this service see the same values without
     * touching the static class.
     */
    public static final String MIGRATION_BACKUP_DIR_NAME = MigrationUtils.MIGRATION_BACKUP_DIR_NAME;
    public static final String MIGRATION_RESTORE_TEMP_DIR_NAME = MigrationUtils.MIGRATION_RESTORE_TEMP_DIR_NAME;
    public static final String MIGRATION_CONF_FILES_DIR_NAME = MigrationUtils.MIGRATION_CONF_FILES_DIR_NAME;
    public static final String MIGRATION_USMT_PREFIX = MigrationUtils.MIGRATION_USMT_PREFIX;

    /**
     * Created in the constructor; protected and non-final, so a subclass can replace it before any
     * method that creates or deletes files runs.
     */
    protected FileUtilityService fileUtilityService;

    public MigrationUtilService() {
        this.fileUtilityService = new FileUtilityService();
    }

    public String getBackupPath() {
        return MigrationUtils.getBackupPath();
    }

    /**
     * Builds the path of the USMT.MIG file below the given timestamp directory by plain string concatenation
     * and then fixes the separators of the result.
     *
     * @param usmtTimestampDirPath the USMT timestamp directory
     * @return the USMT.MIG path with fixed separators
     */
    public String getMigFilePathWithFixedSeparators(final String usmtTimestampDirPath) {
        String rawPath = usmtTimestampDirPath + "/USMT/USMT.MIG";
        return fileUtilityService.fixSeparators(rawPath);
    }

    public String getRestorePath() {
        return MigrationUtils.getRestorePath();
    }

    public String getConfFilesPath() {
        return MigrationUtils.getConfFilesPath();
    }

    public void deleteUsmtConfFiles() {
        MigrationUtils.deleteUsmtConfFiles();
    }

    public void initMigrationBackupDirectory() {
        // Creates the backup directory with this instance's fileUtilityService, whereas restore
        // directory setup runs through the static instance inside MigrationUtils.
        fileUtilityService.ensureDir(getBackupPath());
    }

    public void initMigrationRestoreDirectory() {
        MigrationUtils.initMigrationRestoreDirectory();
    }

    public String generateBackupOutputPath() {
        return MigrationUtils.generateBackupOutputPath();
    }

    public String getMigrationFileSearchRegex() {
        return MigrationUtils.getMigrationFileSearchRegex();
    }

    public String getMigrationFileSearchRegexFor5UI() {
        return MigrationUtils.getMigrationFileSearchRegexFor5UI();
    }

    public String createUserNameLoadStateArgsString(final String backedUpUserProfile, final String newUserProfile) {
        return MigrationUtils.createUserNameLoadStateArgsString(backedUpUserProfile, newUserProfile);
    }

    public void pruneLocalMigFileVersions() {
        File migrationBackupDir = createFileFromMigrationBackupPath();
        // A missing path or a plain file at the backup location ends the call with only an info
        // log; nothing is deleted.
        if (!migrationBackupDir.exists() || !migrationBackupDir.isDirectory()) {
            log.info("Couldn't delete old Windows settings migration files, invalid parent directory; parent={}", migrationBackupDir);
            return;
        }
        final File[] files = migrationBackupDir.listFiles();
        if (files != null && files.length > 0) {
            // Sorted ascending by lastModified, so index 0 is always the oldest remaining entry;
            // plain files and directories are both candidates.
            List<File> sortedFilesToPrune = Arrays.stream(files).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());
            // Worked example: with a keep count of 3 and five entries, the three oldest are
            // deleted and two remain, because the loop runs while the size is still at or above
            // the count. The size() > 0 guard stops get(0) on an empty list when the configured
            // count is zero or less.
            while(sortedFilesToPrune.size() > 0 && sortedFilesToPrune.size() >= CpsProperty.Migration.NUM_LOCAL_BACKUPS_TO_KEEP.getValue()) {
                File oldestFile = sortedFilesToPrune.get(0);
                if (deleteAll(oldestFile)) {
                    log.info("Deleted old Windows settings migration backup directory={}", oldestFile);
                } else {
                    log.warn("Failed to delete old Windows settings migration backup directory={}", oldestFile);
                }
                // Removed from the list whether or not the delete succeeded, so an entry that
                // cannot be deleted never stalls the loop and still counts as pruned.
                sortedFilesToPrune.remove(oldestFile);
            }
        } else {
            log.debug("Couldn't delete old Windows settings migration files, no old migration backup directories where found at path: {}",
                    migrationBackupDir.getAbsolutePath());
        }
    }

    /**
     * Package-private and overridable, so a subclass in this package can supply the directory that
     * prune works on.
     */
    File createFileFromMigrationBackupPath() {
        return fileUtilityService.newFile(MigrationUtils.getBackupPath());
    }

    boolean deleteAll(File fileToDelete) {
        // Passes true for both flags, unlike MigrationUtils.deleteUsmtConfFiles, which passes
        // false as the last flag.
        return fileUtilityService.deleteAll(fileToDelete, true, true);
    }

    /**
     * Anchored to the end of the path, so only a trailing usmt_ segment of digits matches; for
     * ".../user_settings/usmt_12345" group 1 is "12345".
     */
    private final Pattern fileNameTimestampPattern = Pattern.compile("usmt_(\\d+)$");

    /**
     * Each USMT backup produces a set of files below a directory whose name contains a timestamp.
     * <p>
     * This method sets each FileVersion's sourceLastModified time to the timestamp taken from the
     * source path. Entries whose source path does not end with a valid timestamp are dropped.
     *
     * @param fileVersionSetToReturn the file versions to update
     * @return the updated file versions
     */
    public FileVersionSet updateLastModified(final FileVersionSet fileVersionSetToReturn) {
        FileVersionSet result = new FileVersionSet();
        Collection<FileVersion> fileVersions = fileVersionSetToReturn.getFileVersions();
        for (FileVersion fileVersion : fileVersions) {
            String fileName = fileVersion.getSourcePath();
            Matcher m = fileNameTimestampPattern.matcher(fileName);

            // Entries without that trailing segment, such as a path ending in "usmt_12345/USMT",
            // are logged and left out of the result.
            if (!m.find() || m.groupCount() != 1) {
                log.warn("Unexpected USMT file name.  Entry dropped from results. fileVersion={}", fileVersion);
                continue;
            }
            String timestamp = m.group(1);
            Long originalLastModifiedTime = fileVersion.getSourceLastModified();
            try {
                // Throws NumberFormatException when the digits exceed the long range, for example
                // a run of twenty nines; that entry is dropped as well.
                Long firstBackupTime = Long.valueOf(timestamp);
                fileVersion.getVersion().setSourceLastModified(firstBackupTime);
                log.info("Updating lastModifiedTime from {} to {}", new Date(originalLastModifiedTime), new Date(firstBackupTime));
            } catch (NumberFormatException e) {
                log.warn("Unexpected USMT file name.  Entry dropped from results. timestamp={}, fileVersion={}", timestamp, fileVersion);
                continue;
            }
            // Only entries whose timestamp parsed reach the result, so the returned set can be
            // smaller than the input, or empty.
            result.add(fileVersion);
        }

        return result;
    }

}
