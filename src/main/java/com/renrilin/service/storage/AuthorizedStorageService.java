/*
 * Manages the authorized database file on top of StorageService. Opening it creates the db object,
 * builds the properties and licensed-feature tables against it, opens it, and then checks the
 * accessible flag. On a start-up where the database is not yet initialized, the accessible flag is
 * set and the current time is recorded under a marker property. Shutdown waits for dependent
 * services, closes the database, and deletes it if the service model is not authorized. A private
 * constructor with no model backs openForPlatformUpgrade, and a static helper deletes the file by
 * path without an open instance.
 */
package com.renrilin.service.storage;

import com.ixlatra.service.model.IServiceModel;
import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.crypto.IProtectData;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.licensedfeature.LicensedFeatureAllowance;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.utils.Time;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

@AuthScope
public class AuthorizedStorageService extends StorageService implements IAuthorizedStorageService {

    public static final String FILE_NAME = "adb";

    private static final Logger log = LoggerFactory.getLogger(AuthorizedStorageService.class, "ADB:: ");

    /**
     * Is set when the database is initialized for the first time.
     */
    private static final String INITIALIZED = "adb-initialized";

    private final IServiceModel model;

    /**
     * Null until open runs; the licensed-feature getters and setters depend on it.
     */
    private ILicensedFeaturesTable licensedFeaturesTable;

    /**
     * Builds the table over the current db and data protector, so it must be called after setDb
     * and is called again on each open.
     */
    protected ILicensedFeaturesTable makeLicensedFeaturesTable() {
        return new LicensedFeatureVirtualTable(getDb(), getDataProtector());
    }

    @Override
    protected String getDbFileName() {
        return FILE_NAME;
    }

    @Override
    protected void startUp()
            throws Exception
    {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();
        open();
        log.trace("Database opened.");
        // The initialization time is written only on this path, so a database that is already
        // initialized keeps its first timestamp.
        if (!isInitialized()) {
            log.trace("Initializing database.");
            // storage is not initialized,
            // set accessible flag and initialized timestamp
            setAccessibleFlag();
            setPropertyLong(INITIALIZED, Time.getNowInMillis());
        }

        // The timestamp is read back only for logging.
        final Optional<Long> initializedTime = getPropertyLong(INITIALIZED);
        if (initializedTime.isPresent()) {
            log.trace("Database initialized at {}", initializedTime.get());
        }

        // File permissions are applied on every start-up, not only the first.
        setDbPermissions();
        log.info("STARTED Authorized Database (ADB) in {}", sw);
    }

    /**
     * Opens the ADB and requires that it is accessible.
     *
     * @throws IOException Unable to open the database
     */
    void open() throws IOException {
        // The normal start-up path requires the accessible flag; openForPlatformUpgrade lets its
        // caller choose.
        open(true);
    }

    private void open(boolean requireAccessibleFlag) throws IOException {
        // make the db object
        setDb(makeDb(getDbFile()));

        // Both tables are built against the db set just above, before it is opened; the accessible
        // check runs only after opening.
        setPropertiesTable(makePropertiesTable());
        licensedFeaturesTable = makeLicensedFeaturesTable();
        getDb().open();

        checkAccessible(requireAccessibleFlag);
    }

    @Override
    protected void shutDown()
            throws Exception
    {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();

        // Dependent services are waited on before close, so they are not left using a closed
        // database.
        waitForDependentServices();

        close();

        // if the ServiceModel is not authorized,
        // clear the device scoped storage, too.
        if ( model == null ) {
            // model is null only for instances created by openForPlatformUpgrade, so calling
            // shutDown on one of them throws after close has already run.
            throw new DebugRuntimeException("ServiceModel is null, AuthorizedStorageService cannot shutdown.");
        }
        // Deletion happens after close, and only when the model reports that it is not authorized.
        if (!model.isAuthorized()) {
            log.info("Delete authorized DB, {}", getDb().getPath());
            getDb().delete();
        }
        log.info("STOPPED Authorized Database (ADB) in {}", sw);
    }

    @Inject
    public AuthorizedStorageService(IServiceModel model, IProtectData dataProtector, AgentPaths location, FilePermissionService filePermissionService) {
        super(dataProtector, location, filePermissionService);
        this.model = Objects.requireNonNull(model);
    }

    private AuthorizedStorageService(IProtectData dataProtector, AgentPaths location, FilePermissionService filePermissionService) {
        super(dataProtector, location, filePermissionService);
        this.model = null;
    }

    /**
     * Opens a device scoped storage without a service model; closes it again if opening fails.
     *
     * @return An AuthorizedStorageService that is ready to use.
     */
    public static AuthorizedStorageService openForPlatformUpgrade(IProtectData dataProtector, AgentPaths location, FilePermissionService filePermissionService, boolean requireAccessibleFlag) throws Exception {
        final AuthorizedStorageService authorizedStorage = new AuthorizedStorageService(dataProtector, location, filePermissionService);
        try {
            // If opening fails, the partly opened store is closed and the original exception is
            // rethrown. On success, the caller owns the returned instance and must close it.
            authorizedStorage.open(requireAccessibleFlag);
            return authorizedStorage;
        }
        catch (Exception e) {
            authorizedStorage.close();
            throw e;
        }
    }

  @Override public void setLicensedFeatures(
    Collection<LicensedFeatureAllowance> licensedFeatures)
  {
    licensedFeaturesTable.setLicensedFeatures(licensedFeatures);
  }

  @Override public Collection<LicensedFeatureAllowance> getLicensedFeatures()
  {
    return licensedFeaturesTable.getLicensedFeatures();
  }

  /**
   * Deletes the ADB file.
   *
   * @return true if the ADB was deleted, false otherwise.
   */
  static boolean delete(AgentPaths agentPaths) {
      // The path is built from the configuration directory and FILE_NAME, independent of any open
      // instance. try-with-resources closes the handle after delete returns.
      final Path path = agentPaths.getConfDirectory().resolve(FILE_NAME);
      try (MetadataLevelDB db = new MetadataLevelDB(path.toFile(), false)){
        log.info("Delete authorized DB, {}", db.getPath());
        return db.delete();
      }
  }

}
