package com.renrilin.service.cloaking;

import com.ixlatra.service.ui.UIController;
import com.renrilin.detect.sqlite.SqliteDbFactory;
import com.renrilin.detect.sqlite.SqliteDbQuery;
import com.renrilin.detect.sqlite.UnlockedSqliteDbFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.service.AuthScope;
import com.renrilin.service.settings.ISettingsManager;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manages device cloaking for Mac.
 *
 */
@AuthScope
class DeviceCloakingMacService extends DeviceCloakingService {

    /**
     * The title is the key used by the select and delete in the LaunchPad apps table.
     */
    private static final String APP_TITLE = "LorbeTec";
    /**
     * The database is found by searching below this directory for a folder named
     * LAUNCHPAD_DB_TARGET_DIR, then taking LAUNCHPAD_DB_SUFFIX inside it.
     */
    private static final String LAUNCHPAD_DB_PARENT_DIR = "/private/var/folders";
    private static final String LAUNCHPAD_DB_TARGET_DIR = "com.apple.dock.launchpad";
    private static final String LAUNCHPAD_DB_SUFFIX = "db/db";
    private static final String DELETE_SQL = "DELETE FROM apps WHERE title=?";
    /**
     * The column order here must match INSERT_SQL and the list indices read back in
     * addToLaunchpadDb: title, bundleid, storeid, category_id, moddate, bookmark.
     */
    private static final String SELECT_SQL = "SELECT title, bundleid, storeid, category_id, moddate, bookmark FROM apps WHERE title=?";
    private static final String INSERT_SQL = "INSERT INTO apps (title, bundleid, storeid, category_id, moddate, bookmark) VALUES (?, ?, ?, ?, ?, ?)";

    private final FileUtilityService fileUtilityService;
    private final SqliteDbFactory sqliteDbFactory;
    private final DeviceCloakingProcessBuilder processBuilder;

    private final Path appPackagePath;
    private final Path launchPadObjectsFilePath;

    @Inject
    DeviceCloakingMacService(ISettingsManager settingsManager,
                             EventBus systemEventBus,
                             UIController uiController,
                             AgentPaths agentPaths,
                             DeviceCloakingProcessBuilder processBuilder,
                             FileUtilityService fileUtilityService,
                             SqliteDbFactory sqliteDbFactory) {
        super(settingsManager, systemEventBus, uiController, agentPaths);
        this.processBuilder = processBuilder;
        this.fileUtilityService = fileUtilityService;
        this.appPackagePath = this.agentPaths.getMacAppPackage();
        this.sqliteDbFactory = sqliteDbFactory;

        final var confDirectoryPath = this.agentPaths.getConfDirectory();

        // Construction fails with IllegalArgumentException if either path is null.
        Preconditions.checkArgument(appPackagePath != null, "LocationService#getMacAppPackage returned a null value in DeviceCloakingMacService constructor.");
        Preconditions.checkArgument(confDirectoryPath != null, "LocationService#getWorkingDirectory returned a null value in DeviceCloakingMacService constructor.");

        // The removed LaunchPad row is saved here and is its only copy until disableCloaking
        // inserts it back.
        launchPadObjectsFilePath = confDirectoryPath.resolve(".launchpad");
    }

    @Override
    void enableCloaking() {
        toggleAppVisibility(true);
        // Each call creates a new daemon executor. shutdown() still lets the delayed task run once
        // and then ends the thread. If the process exits within 20 seconds, the removal never
        // happens.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("EnableCloaking-%d")
                .setDaemon(true).build());
        executorService.schedule(this::removeFromLaunchPadDb, 20, TimeUnit.SECONDS); // We have to do this last, since we need to restart the Dock
        log.info("Scheduling app removal from LaunchPad database. Dock will be restart in 20 seconds.");
        executorService.shutdown();

    }

    @Override
    void disableCloaking() {
        toggleAppVisibility(false);
        addToLaunchpadDb();
    }

    /**
     * Hides the app bundle when cloaking and reveals it otherwise.
     */
    private void toggleAppVisibility(boolean cloak) {
        // A missing bundle only skips hiding or revealing. LaunchPad handling still runs.
        if (appPackagePath.toFile().exists()) {
            try {
                if (cloak) {
                    processBuilder.hideAppMac();
                } else {
                    processBuilder.revealAppMac();
                }
            } catch (Exception e) {
                log.warn("DeviceCloakingProcessBuilder failure: {}", e.getMessage());
            }
        } else {
            log.warn("Failure: {} does not exist", appPackagePath.toString());
        }
    }

    /**
     * Removes the app from the LaunchPad application database
     */
    void removeFromLaunchPadDb() {
        Optional<Path> launchPadDatabasePath = getLaunchPadDbPath();
        if (launchPadDatabasePath.isPresent()) {
            UnlockedSqliteDbFile launchPadDatabase = getLaunchPadDb(launchPadDatabasePath.get());
            SqliteDbQuery getAppDatabaseEntryQuery = sqliteDbFactory.createSqliteDbQuery(SELECT_SQL, APP_TITLE);
            Optional<List<Object>> databaseEntryObjects = launchPadDatabase.queryDb(getAppDatabaseEntryQuery, sqliteDbFactory.createSingleEntryObjectListResultSetMapper());
            // The row is saved before it is deleted. If saving fails, the method returns, so the
            // entry is never removed without a copy.
            if (databaseEntryObjects.isPresent()) {

                try {
                    fileUtilityService.writeListToFile(launchPadObjectsFilePath, databaseEntryObjects.get());
                    fileUtilityService.chmod(launchPadObjectsFilePath.toFile(), 0600);

                } catch (IOException e) {
                    log.warn("Failure writing LaunchPad database objects to file {} : {}", launchPadObjectsFilePath, e.getMessage());
                    return;
                }

                // The Dock is restarted only when the delete reports success.
                SqliteDbQuery deleteQuery = sqliteDbFactory.createSqliteDbQuery(DELETE_SQL, APP_TITLE);

                // Remove app from LaunchPad
                if (launchPadDatabase.updateDb(deleteQuery)) {
                    // Restart Dock so now app doesn't appear to the user
                    processBuilder.restartDockMac();
                }
            }
        }
    }

    /**
     * Adds the app back to the LaunchPad application database
     */
    private void addToLaunchpadDb() {
        Optional<Path> launchPadDatabasePath = getLaunchPadDbPath();
        if (launchPadDatabasePath.isPresent()) {
            UnlockedSqliteDbFile launchPadDatabase = getLaunchPadDb(launchPadDatabasePath.get());
            SqliteDbQuery isAppPresentInDbQuery = sqliteDbFactory.createSqliteDbQuery(SELECT_SQL, APP_TITLE);
            Optional<Boolean> isAppInDb = launchPadDatabase.queryDb(isAppPresentInDbQuery, sqliteDbFactory.createIsEntryPresentResultSetMapper());
            // The row is re-inserted only when the query succeeded and found no row. A failed
            // query or an existing row skips the insert, which avoids duplicates.
            if (isAppInDb.isPresent() && !isAppInDb.get()) {
                try {
                    // The casts assume six values in SELECT_SQL order with these types. A missing
                    // file or a type mismatch throws, and the catch below logs it.
                    List<Object> launchPadEntryObjects = (List<Object>) fileUtilityService.readFile(launchPadObjectsFilePath);
                    String title = (String) launchPadEntryObjects.get(0);
                    String bundleId = (String) launchPadEntryObjects.get(1);
                    String storeId = (String) launchPadEntryObjects.get(2);
                    Integer categoryId = (Integer) launchPadEntryObjects.get(3);
                    Double modDate = (Double) launchPadEntryObjects.get(4);
                    byte[] bookmark = (byte[]) launchPadEntryObjects.get(5);
                    SqliteDbQuery insertQuery = sqliteDbFactory.createSqliteDbQuery(INSERT_SQL, title, bundleId, storeId, categoryId, modDate, bookmark);
                    // The saved file is deleted only after a successful insert, so a failed insert
                    // leaves it in place for the next attempt.
                    if (launchPadDatabase.updateDb(insertQuery)) {
                        fileUtilityService.deleteAll(launchPadObjectsFilePath.toFile());
                    }
                } catch (Exception e) {
                    log.warn("Failure adding to LaunchPad database: {} ", e.getMessage());
                }
            }
        }
    }

    /**
     * Searches for and fetches the filepath of the LaunchPad application database.
     *
     * @return the path to the LaunchPad database if found, otherwise an empty Optional
     */
    private Optional<Path> getLaunchPadDbPath() {
        Optional<Path> launchPadDirectory = fileUtilityService.recursiveFind(
                fileUtilityService.newFile(LAUNCHPAD_DB_PARENT_DIR),
                LAUNCHPAD_DB_TARGET_DIR
        );
        // Returns empty when either the folder or the db file is missing. Both cases log the same
        // warning.
        if (launchPadDirectory.isPresent()) {
            Path databasePath = launchPadDirectory.get().resolve(LAUNCHPAD_DB_SUFFIX);
            if (fileUtilityService.exists(databasePath)) {
                return Optional.of(databasePath);
            }
        }
        log.warn("Failure: Can't find LaunchPad database.");
        return Optional.empty();
    }

    /**
     * Constructs and returns the LaunchPad database object for the given file
     */
    private UnlockedSqliteDbFile getLaunchPadDb(Path launchPadDbPath) {
        File launchPadDatabase = launchPadDbPath.toFile();
        return sqliteDbFactory.createUnlockedSqliteDbFile(launchPadDatabase);
    }
}
