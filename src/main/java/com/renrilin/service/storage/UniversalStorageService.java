/*
 * Runs the universal database as a singleton platform service. startUp opens the LevelDB store and
 * repairs it or wipes it when it is corrupt or unreadable with the current data protector. A fresh
 * store gets the accessible flag and an initialization time, then startUp fixes file permissions
 * and applies every stored system property. A second table under the SYSTEM_PROPERTIES prefix
 * holds string values that are written into SystemProperties on each startup; keys ending in
 * .c42-log-level also restore logging levels. Every access to that table locks on the table
 * object, and openForPlatformUpgrade opens the same store without starting the service, failing
 * rather than wiping it.
 */
package com.renrilin.service.storage;

import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.crypto.IProtectData;
import com.renrilin.jna.leveldb.api.CorruptionException;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IPlatformService;
import com.renrilin.utils.Pair;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

/**
 * Universal Database (UDB): a LevelDB backed storage service holding general properties and
 * system properties that are applied at startup.
 */
@Singleton
public class UniversalStorageService extends StorageService implements IPlatformService {
    public static final String FILE_NAME = "udb";
    private static final Logger log = LoggerFactory.getLogger(UniversalStorageService.class, "UDB:: ");

    /**
     * Key of the millisecond timestamp written once, when the store is first initialized.
     */
    private static final String INITIALIZED = "udb-initialized";
    /**
     * Created in open alongside the properties table; it is null until then, so the
     * system-property methods need the store to be opened first.
     */
    private IPropertiesTable systemPropertiesTable;

    protected IPropertiesTable makeSystemPropertiesTable() {
        return new PropertiesVirtualTable(getDb(), StorageVirtualTablePrefix.SYSTEM_PROPERTIES, getDataProtector());
    }

    protected void setSystemPropertyImpl(String key, String val) {
        // Overridable hook that useSystemProperties calls for each stored entry.
        SystemProperties.setProperty(key, val);
    }

    @Override
    protected String getDbFileName() {
        return FILE_NAME;
    }

    /**
     * UDB is up and running.
     */
    @Override
    protected void startUp() throws Exception {
        log.info("STARTING");
        Stopwatch sw = Stopwatch.createStarted();
        open();
        log.info("Database opened.");

        // A fresh or recreated store is empty, so it receives the accessible flag and the
        // timestamp; these writes make isInitialized true, and the flag lets later openings pass
        // checkAccessible.
        if (!isInitialized()) {
            log.info("Initializing database.");
            setAccessibleFlag();
            setPropertyLong(INITIALIZED, Time.getNowInMillis());
        }

        Optional<Long> initializedTime = getPropertyLong(INITIALIZED);
        initializedTime.ifPresent(it -> log.trace("Database initialized at {}", it));

        // Runs after the first writes, so files those writes created also get adjusted
        // permissions.
        setDbPermissions();

        // Applied last, so stored values overwrite any SystemProperties that were set earlier in
        // the process.
        useSystemProperties();

        log.info("STARTED Universal Database (UDB) in {}", sw);
    }

    private void open() throws Exception {
        // Normal startup requires the flag once the store is initialized, and wipes the store
        // instead of failing when it cannot be read.
        open(true, true);
    }

    private void open(boolean requireAccessibleFlag, boolean recreateDbIfNotAccessible) throws Exception {
        // The tables are built against the database object before it is opened; they keep working
        // after recreateDb because that method reopens the same object.
        setDb(makeDb(getDbFile()));
        setPropertiesTable(makePropertiesTable());
        systemPropertiesTable = makeSystemPropertiesTable();
        try {
            getDb().open();
        } catch (CorruptionException e1) {
            log.error("Unable to open UDB, attempting to repair. State may have been lost.", e1);
            try {
                getDb().repair();
                getDb().open();
            } catch (CorruptionException e2) {
                log.error("Unable to repair UDB, clearing the storage and starting over. "
                        + "State may have been lost. ", e2);
                recreateDb();
            }
        }
        try {
            // Also runs after a recreate, where the empty store passes because isInitialized is
            // false.
            checkAccessible(requireAccessibleFlag);
        } catch (StorageCryptoException e) {
            // With recreate disabled the crypto failure propagates and the data on disk is left as
            // it is.
            if (!recreateDbIfNotAccessible) {
                throw e;
            }
            log.error("Unable to decrypt storage, clearing the storage and starting over. State may have been lost. ", e);
            recreateDb();
        }
    }

    /**
     * @return true if UDB is not closed.
     */
    public boolean isAvailable() {
        MetadataLevelDB db = getDb();
        // getDb is null until open has run, so this returns false before startup instead of
        // throwing.
        return db != null && db.isOpen();
    }

    private void recreateDb() throws IOException {
        // Deletes the store through the same object and reopens it empty; properties, system
        // properties and the accessible flag are all lost.
        getDb().delete();
        getDb().open();
    }

    /**
     * Waits for the dependent services to terminate, then closes the DB.
     */
    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();
        // Waiting comes first because closing first would leave still-running dependents with a
        // closed database.
        waitForDependentServices();
        close();
        log.info("STOPPED Universal Database (UDB) in {}", sw);
    }

    @Inject
    public UniversalStorageService(IProtectData dataProtector, AgentPaths location,
            FilePermissionService filePermissionService) {
        super(dataProtector, location, filePermissionService);
    }

    /**
     * Open the UniversalDatabase with the given data protector for a platform upgrade.
     * If the database is not accessible with the given data protector, an exception is thrown instead of
     * recreating the database.
     * If something goes wrong, this method will close the db it opened.
     */
    public static UniversalStorageService openForPlatformUpgrade(IProtectData dataProtector, AgentPaths location,
            FilePermissionService filePermissionService, boolean requireAccessibleFlag) throws Exception {
        // The instance is used directly and never started, so startUp does not run: no
        // initialization, permission adjustment or applying of system properties happens here.
        UniversalStorageService universalStorage = new UniversalStorageService(dataProtector, location,
                filePermissionService);
        try {
            // Do not recreate the db if it is not accessible; the caller handles the failure
            universalStorage.open(requireAccessibleFlag, false);
        } catch (Exception e) {
            // Closes the database object that open created before rethrowing, so the caller never
            // receives a half-opened store.
            universalStorage.close();
            throw e;
        }
        return universalStorage;
    }

    /**
     * Removes a system property. See {@link #getSystemProperties()}.
     */
    public void removeSystemProperty(String key) {
        // Locking the table object keeps this write from interleaving with useSystemProperties or
        // getSystemProperties while they iterate.
        synchronized (systemPropertiesTable) {
            systemPropertiesTable.remove(key);
        }
    }

    /**
     * Sets a system property. System properties are applied (overwriting the SystemProperties) at startup.
     */
    public void setSystemProperty(String key, String value) {
        // Null keys or values fail here with a NullPointerException before the lock is taken.
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(value);
        synchronized (systemPropertiesTable) {
            byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
            systemPropertiesTable.put(key, valueBytes);
        }
    }

    /**
     * Sets multiple system properties. System properties are applied (overwriting the SystemProperties) at startup.
     * All values will be converted to byte arrays.
     */
    public void setSystemProperties(Collection<Pair<String, String>> systemProperties) {
        Preconditions.checkNotNull(systemProperties);
        // Keys pass through unchanged; a null value inside a pair fails during the UTF-8
        // conversion.
        synchronized (systemPropertiesTable) {
            // force conversion into byte arrays
            systemPropertiesTable
                    .setProperties(systemProperties.stream()
                            .map((Pair<String, String> pair) -> Pair.of(pair.getOne(),
                                    pair.getTwo().getBytes(StandardCharsets.UTF_8)))
                            .collect(Collectors.toList()));
        }
    }

    /**
     * Gets all system properties, with values decoded as UTF-8 strings.
     *
     * @return collection of system property keys and values.
     */
    public Collection<Pair<String, String>> getSystemProperties() {
        // The result is a new list, so callers can modify it without touching the table.
        Collection<Pair<String, String>> systemProperties = new ArrayList<>();
        synchronized (systemPropertiesTable) {
            systemPropertiesTable.forEach((key, value) -> {
                // Each entry visited must carry a value; an absent one throws
                // IllegalStateException.
                Preconditions.checkState(value.isPresent());
                systemProperties.add(Pair.of(key, new String(value.get(), StandardCharsets.UTF_8)));
            });
        }
        return systemProperties;
    }

    /**
     * Calls 'setSystemPropertyImpl' for all system properties in UniversalStorageService's system properties table
     */
    @VisibleForTesting
    void useSystemProperties() {
        synchronized (systemPropertiesTable) {
            try {
                // Each entry is decoded as UTF-8, applied through setSystemPropertyImpl and
                // logged, and then checked for a stored logging level.
                systemPropertiesTable.forEach((key, value) -> {
                    Preconditions.checkState(value.isPresent());
                    String str = new String(value.get(), StandardCharsets.UTF_8);
                    setSystemPropertyImpl(key, str);
                    log.info("Set system property {}={}", key, str);
                    // Restore stored logging levels
                    if (StringUtils.endsWith(key, ".c42-log-level")) {
                        // An unknown level name gives null, and the key is then only applied as a
                        // property. Example: key com.example.c42-log-level with value DEBUG sets
                        // category com.example to DEBUG, while c42.log.root.c42-log-level sets the
                        // root level.
                        Level level = Level.toLevel(str, null);
                        if (level != null) {
                            String categoryName = StringUtils.removeEnd(key, ".c42-log-level");
                            if (categoryName.equals("c42.log.root")) {
                                C42LoggerConfig.setRootLevel(level);
                            } else {
                                C42LoggerConfig.setLevel(categoryName, level);
                            }
                            log.info("Restored logging level of {} for {}", level.name(), categoryName);
                        }
                    }
                });
            } catch (StorageCryptoException e) {
                // Unable to decrypt Universal Storage, don't let custom properties halt startup
                log.warnWithDebugStack("Unable to read system properties from universal storage.", e);
                log.warn("Removing system properties from universal storage: {}", systemPropertiesTable.getKeys());
                // Properties applied before the failure stay applied; the table is then given an
                // empty collection, which the log above reports as removal, and startup continues
                // without rethrowing.
                systemPropertiesTable.setProperties(Collections.emptyList());
            }
        }
    }
}
