/*
 * Static source of the settings-migration paths and helpers. It resolves the backup, restore and
 * configuration directories under the agent's application-data, cache and configuration roots,
 * builds the timestamped backup output path and the regexes that match those backup directories,
 * and formats the user-mapping arguments for LoadState. Backup output paths take the form
 * <backup>/usmt_<millis>; the search regexes and MigrationUtilService.updateLastModified depend on
 * that shape. initMigrationRestoreDirectory prepares the restore directory before a restore writes
 * into it.
 */
package com.ixlatra.service.migration;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.lorbetec.service.AgentPaths;

import java.io.File;

@Deprecated
public class MigrationUtils {
    private static final Logger log = LoggerFactory.getLogger(MigrationUtils.class, "USMT:: ");
    /**
     * The backup and restore directory names are equal but resolve under different roots,
     * application data and cache respectively.
     */
    public static final String MIGRATION_BACKUP_DIR_NAME = "user_settings";
    public static final String MIGRATION_RESTORE_TEMP_DIR_NAME = "user_settings";
    public static final String MIGRATION_CONF_FILES_DIR_NAME = "migration";
    public static final String MIGRATION_USMT_PREFIX = "usmt_";

    private static final AgentPaths agentPaths = new AgentPaths();
    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    public static String getBackupPath() {
        return agentPaths.getAppDataDirectory().resolve(MIGRATION_BACKUP_DIR_NAME).toString();
    }

    public static String getRestorePath() {
        // Ends in an extra USMT segment, so the restore path is <cache>/user_settings/USMT.
        return agentPaths.getCacheDirectory().resolve(MIGRATION_RESTORE_TEMP_DIR_NAME).resolve("USMT").toString();
    }

    public static String getConfFilesPath() {
        return agentPaths.getConfDirectory().resolve(MIGRATION_CONF_FILES_DIR_NAME).toString();
    }

    public static void deleteUsmtConfFiles() {
        File parent = fileUtilityService.newFile(getConfFilesPath());
        fileUtilityService.deleteAll(parent, true, false);
    }

    public static void initMigrationRestoreDirectory() {
        File restorePathFile = fileUtilityService.newFile(getRestorePath());
        // Three cases: a plain file at the path is replaced by a directory, a missing path is
        // created, and an existing directory is cleaned through deleteAll.
        if (restorePathFile.isFile()) {
            restorePathFile.delete();
            restorePathFile.mkdirs();
        } else if (!restorePathFile.exists()) {
            restorePathFile.mkdirs();
        } else {
            log.debug("Cleaning migration restore dir={}", restorePathFile.getAbsolutePath());
            fileUtilityService.deleteAll(restorePathFile, true, false);
        }
    }

    public static String generateBackupOutputPath() {
        // Joins with a forward slash, e.g. <backup>/usmt_12345, which ends in exactly the segment
        // the updateLastModified pattern reads.
        final String backupOutputPath = getBackupPath() + "/" + MIGRATION_USMT_PREFIX + Time.getNowInMillis();
        return backupOutputPath;
    }

    public static String getMigrationFileSearchRegex() {
        // Only the last name of the backup path is used, so the regex matches that directory under
        // any parent.
        final String migrationPath = fileUtilityService.newFile(getBackupPath()).getName();
        final StringBuilder builder = new StringBuilder();
        // With the default names this yields (?i).*user_settings/usmt_\d+/USMT, which is
        // case-insensitive and expects forward slashes as separators.
        builder.append("(?i).*")
               .append(migrationPath)
               .append("/")
               .append(MigrationUtils.MIGRATION_USMT_PREFIX)
               .append("\\d+")
               .append("/")
               .append("USMT");
        return builder.toString();
    }

    /**
     * Same as getMigrationFileSearchRegex but without the trailing USMT directory.
     *
     * @return the search regex for the USMT timestamp directories
     */
    public static String getMigrationFileSearchRegexFor5UI() {
        final String migrationPath = fileUtilityService.newFile(getBackupPath()).getName();
        final StringBuilder builder = new StringBuilder();
        builder.append("(?i).*")
               .append(migrationPath)
               .append("/")
               .append(MigrationUtils.MIGRATION_USMT_PREFIX)
               .append("\\d+");
        return builder.toString();
    }

    /**
     * Builds the LoadState arguments that exclude all user profiles except the backed up one and map the backed up
     * user profile to the new user profile name.
     *
     * @param backedUpUserProfile the old windows user name
     * @param newUserProfile the user name to use
     * @return the LoadState user arguments
     */
    public static String createUserNameLoadStateArgsString(final String backedUpUserProfile, final String newUserProfile) {
        final String blackListAllUsers = "/ue:*";
        final String userProfileToRestore = "/ui:\"" + backedUpUserProfile + "\"";
        final String userProfileRename = "/mu:\"" + backedUpUserProfile + "\":\"" + newUserProfile + "\"";
        // For "old" and "new" the result is /ue:* /ui:"old" /mu:"old":"new", with both profile
        // names wrapped in double quotes.
        return blackListAllUsers + " " + userProfileToRestore + " " + userProfileRename;
    }
}
