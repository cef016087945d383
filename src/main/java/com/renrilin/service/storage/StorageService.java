/*
 * Provides a LevelDB-backed key/value property store that subclasses turn into a Guava idle
 * service. A subclass names the database file and creates the MetadataLevelDB through makeDb. It
 * then hands that database to setDb and installs a properties table from makePropertiesTable,
 * which reads getDb and so must come after setDb. The typed getters and setters encode values to
 * bytes and delegate to that one shared properties table. A fixed marker stored under
 * ACCESSIBLE_KEY lets checkAccessible tell whether the injected data protector can read the stored
 * data, and registered dependent services are awaited before a subclass closes the database.
 */
package com.renrilin.service.storage;

import com.renrilin.archive.MetadataLevelDB;
import com.renrilin.crypto.IProtectData;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Pair;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.inject.Inject;

abstract class StorageService extends AbstractIdleService implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(StorageService.class, "SS:: ");
    /**
     * Key of the marker entry written by setAccessibleFlag and read back by checkAccessible; it
     * lives in the same properties table as ordinary properties, so it also makes isInitialized
     * return true.
     */
    static final String ACCESSIBLE_KEY = "ACCESSIBLE_KEY";
    /**
     * Fixed 16-byte marker; a stored flag that does not match this array byte for byte makes
     * checkAccessible throw.
     */
    static final byte[] ACCESSIBLE_VALUE = new byte[16];

    /**
     * Installed by subclasses while opening; every property accessor dereferences it, so calls
     * made before setPropertiesTable throw a NullPointerException.
     */
    private IPropertiesTable propertiesTable;

    private final FilePermissionService filePermissionService;
    private final AgentPaths location;
    private final IProtectData dataProtector;
    private MetadataLevelDB db;
    /**
     * Synchronized so services can register from any thread while shutdown iterates the list.
     */
    private final List<Service> dependentServices = Collections.synchronizedList(new ArrayList<Service>());

    @Inject
    StorageService(IProtectData dataProtector, AgentPaths location, FilePermissionService filePermissionService) {
        this.dataProtector = Objects.requireNonNull(dataProtector);
        this.location = Objects.requireNonNull(location);
        this.filePermissionService = Objects.requireNonNull(filePermissionService);
    }

    protected void setPropertiesTable(IPropertiesTable propertiesTable) {
        this.propertiesTable = Objects.requireNonNull(propertiesTable);
    }

    // Subclasses may override to customize the database
    protected MetadataLevelDB makeDb(File dbFile) {
        // Only builds the object; the subclass opens the database separately after installing its
        // tables.
        return new MetadataLevelDB(dbFile, false);
    }

    void setDb(MetadataLevelDB db) {
        this.db = Objects.requireNonNull(db);
    }

    MetadataLevelDB getDb() {
        return db;
    }

    /**
     * Adjusts and logs permissions of the database directory, then adjusts each direct child;
     * Files.list does not descend into subdirectories, and a failure to list the children is
     * logged without stopping the caller.
     */
    void setDbPermissions() {
        filePermissionService.adjustPermissions(getPath());
        filePermissionService.logPermissions(getPath());

        // try-with-resources is needed because the stream from Files.list holds the directory open
        // until it is closed.
        try (Stream<Path> children = Files.list(getPath())) {
            children.forEach(filePermissionService::adjustPermissions);
        } catch (IOException e) {
            log.warnWithDebugStack("Unable to set DB child file permissions.", e);
        }
    }


    protected abstract String getDbFileName();

    /**
     * Resolves the subclass's file name inside the agent's configuration directory, for example a
     * name of udb gives <conf>/udb.
     */
    File getDbFile() {
        return location.getConfDirectory().resolve(getDbFileName()).toFile();
    }

    // Subclasses may override to provide other storage mediums
    protected IPropertiesTable makePropertiesTable() {
        // Binds the table to the current database object under the PROPERTIES prefix and hands it
        // the injected data protector, so setDb must already have run.
        return new PropertiesVirtualTable(getDb(), StorageVirtualTablePrefix.PROPERTIES, getDataProtector());
    }

    @Override
    protected abstract void startUp() throws Exception;

    @Override
    protected abstract void shutDown() throws Exception;



    /**
     * Registers a service that depends on this storage service; shutdown waits for it to terminate.
     */
    public void addDependentService(Service service) {
        dependentServices.add(service);
    }

    /**
     * Checks the list of dependent services. If any of them are not terminated, then
     * this will wait (block).
     */
    void waitForDependentServices() {
        // Services are awaited one after another for up to 10 seconds each, so n stuck services
        // can delay shutdown by about 10n seconds; a timeout is only logged, never rethrown.
        // forEach on the synchronized list holds its lock, so addDependentService blocks while
        // this runs.
        dependentServices.forEach((Service dependentService) -> {
            try {
                dependentService.awaitTerminated(10, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                log.warn("Timed out waiting for dependent service to stop! {}", dependentService, e);
            }
        });
    }

    @Override
    public void close() {
        // Closes only the database and assumes setDb has run; before that getDb returns null and
        // this throws.
        getDb().close();
    }

    protected Path getPath() {
        // Uses the database's own path rather than getDbFile, so it reflects whatever file makeDb
        // was given.
        return getDb().getPath().toPath();
    }

    public boolean isInitialized() throws IOException {
        // Fails fast if no properties table is installed; the store counts as initialized as soon
        // as any property, including the accessible flag, exists.
        Objects.requireNonNull(propertiesTable);
        return !propertiesTable.isEmpty();
    }

    public Optional<String> getPropertyString(String key) {
        Optional<byte[]> bytes = propertiesTable.get(key);
        if (bytes.isPresent()) {
            // Decodes as UTF-8, matching setPropertyString; bytes stored by the boolean or long
            // setters decode to arbitrary text instead of failing.
            String value = new String(bytes.get(), StandardCharsets.UTF_8);
            return Optional.of(value);
        }
        return Optional.empty();
    }

    public void setPropertyString(String key, String value) {
        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        propertiesTable.put(key, valueBytes);
    }

    public <E extends Enum<?>> void setPropertyEnum(String key, E value) {
        // Stores the constant's name, so an enum constant RED reads back as the string RED through
        // getPropertyString; renaming a constant leaves older stored values unmatched.
        byte[] valueBytes = value.name().getBytes(StandardCharsets.UTF_8);
        propertiesTable.put(key, valueBytes);
    }

    public Optional<Boolean> getPropertyBoolean(String key) {
        Optional<byte[]> bytes = propertiesTable.get(key);
        if (bytes.isPresent()) {
            // Only the first byte is examined; 1 means true and any other byte, including 0, means
            // false.
            byte b = bytes.get()[0];
            return Optional.of(b == (byte) 1);
        }
        return Optional.empty();
    }

    public void setPropertyBoolean(String key, boolean value) {
        byte b = (byte) (value ? 1 : 0);
        propertiesTable.put(key, new byte[] { b });
    }

    public Optional<Long> getPropertyLong(String key) {
        Optional<byte[]> bytes = propertiesTable.get(key);
        if (bytes.isPresent()) {
            ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
            // A long always takes exactly 8 bytes, so a 1-byte boolean or a string of another
            // length is rejected here instead of being misread.
            if (bytes.get().length != buffer.capacity()) {
                throw new DebugRuntimeException(MessageFormat.format(
                        "Value for getPropertyLong({0}) is the wrong size."
                                + "  Is it a boolean or string instead of long?", key));
            }
            buffer.put(bytes.get());
            // flip resets the position to 0 so getLong reads the 8 bytes just copied; ByteBuffer
            // is big-endian by default, so setPropertyLong(k, 1) stores 00 00 00 00 00 00 00 01,
            // which reads back as 1.
            buffer.flip();
            return Optional.of(buffer.getLong());
        }
        return Optional.empty();
    }

    public void setPropertyLong(String key, long value) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(value);
        propertiesTable.put(key, buffer.array());
    }

    public Optional<byte[]> getPropertyBytes(String key) {
        return propertiesTable.get(key);
    }

    public void setPropertyBytes(String key, ByteArray value) {
        propertiesTable.put(key, value.array());
    }

    public void setPropertyBytes(String key, byte[] value) {
        propertiesTable.put(key, value);
    }

    public void removeProperty(String key) {
        propertiesTable.remove(key);
    }

    public Collection<Pair<String, byte[]>> getProperties() {
        return propertiesTable.getProperties();
    }

    public void setProperties(Collection<Pair<String, byte[]>> properties) {
        propertiesTable.setProperties(properties);
    }

    IProtectData getDataProtector() {
        return dataProtector;
    }

    public void setAccessibleFlag() {
        // Stores the marker through the ordinary properties table, so it passes through the same
        // data protector as every other property.
        setPropertyBytes(ACCESSIBLE_KEY, ACCESSIBLE_VALUE);
    }

    public boolean hasAccessibleFlag() {
        return getAccessibleFlag().isPresent();
    }

    private Optional<byte[]> getAccessibleFlag() {
        return getPropertyBytes(ACCESSIBLE_KEY);
    }

    /**
     * Check that the data and dataProtector can be used together to decrypt the accessible flag:
     * - If accessible flag is present and different, the storage cannot be used
     * - If accessible flag is not present but requireAccessible is true, the storage cannot be used
     */
    void checkAccessible(boolean requireAccessibleFlagIfInitialized) {
        // Three outcomes: a present flag must equal ACCESSIBLE_VALUE; a missing flag is tolerated
        // on an empty store or when the caller does not require it; a missing flag on a non-empty
        // store with the requirement set throws StorageCryptoException.
        Optional<byte[]> accessibleFlag = getAccessibleFlag();
        if (accessibleFlag.isPresent()) {
            if (!Arrays.equals(ACCESSIBLE_VALUE, accessibleFlag.get())) {
                throw new StorageCryptoException("Unable to decrypt the storage with the specified data protector.");
            }
        } else {
            log.debug("Unable to check accessibility because accessible flag is missing.");
            // Here, we have no way to definitively deduce the accessibility of the storage directory.
            // Being conservative, we say we're not accessible if the directory isn't fresh (i.e., we're initialized)
            try {
                if (requireAccessibleFlagIfInitialized && isInitialized()) {
                    throw new StorageCryptoException("Unable to check accessibility because accessible flag is missing.");
                }
            } catch (IOException e) {
                // An I/O failure while testing for emptiness is reported as a
                // StorageCryptoException, so callers handle a single exception type.
                throw new StorageCryptoException("Unexpected exception while checking accessibility", e);
            }
        }
    }
}
