/*
 * Keeps the computer's GUID and authorization date in memory and stores them as a properties file
 * whose directory depends on dev mode and the OS. load reads the file and, when no GUID is found
 * or reading fails, draws a new one from guidSupplier and saves it at once, so a successful load
 * always leaves a GUID set. authorize, changeIdentity, generateNewIdentity and clean change the
 * fields, and all but clean(true) write them back through save, which tries the Linux locations in
 * the opposite order to load. Read and write failures are logged rather than thrown. origin and
 * generated record where the current GUID came from and are never stored in the file.
 */
package com.ixlatra.service;

import com.ixlatra.common.Computer;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads, stores and resets the computer GUID kept in the platform specific identity file.
 */
public class IdentityInfo {
    private static final Logger log = LoggerFactory.getLogger(IdentityInfo.class);

    /**
     * Property names used in the identity file; the deprecated ones are still read by
     * readFromProperties but writeToDisk never writes them, so any save removes them from the
     * file.
     */
    private interface Keys {
        String GUID= "guid";
        String AUTH_DATE= "authDate";
        @Deprecated
        String OFFLINE_PASSWORD_HASH= "offlinePasswordHash";
        @Deprecated
        String TRANSPORT_PUBLIC_KEY= "transportPublicKey";
        @Deprecated
        String TRANSPORT_PRIVATE_KEY= "transportPrivateKey";
    }

    /**
     * Name of the identity file in every non-dev location; dev mode uses FILENAME_DEV in the app
     * data directory instead.
     */
    public static final String FILENAME = ".identity";
    private static final String FILENAME_DEV = "identity.properties";

    /**
     * Resolves to /var/lib/lorbetec, which is tried second on load but first on save.
     */
    private static final Path LINUX_LOCATION = Path.of("/var/lib", "LorbeTec".toLowerCase());
    /**
     * Relative path, resolved against the user home, e.g. <home>/.lorbetec/.identity.
     */
    private static final Path LINUX_HOME_LOCATION = Path.of("."+"LorbeTec".toLowerCase());

    /**
     * Null until load, setGuid or authorize assigns it; getGuid needs it set.
     */
    private Long guid;
    private Long authDate;
    private String offlinePasswordHash;
    /**
     * Filled only from the deprecated file keys when both halves are present and parse; reset and
     * removeTransportKeys clear it.
     */
    @Deprecated
    private KeyPair transportKeyPair;

    // Internal - have these fields really been initialized
    private transient String origin = "unknown";
    /**
     * True when the current GUID came from guidSupplier in load or from generateNewIdentity, false
     * when it was read from a file or changeIdentity supplied a different value.
     */
    private boolean generated = false;

    private final FileUtilityService fileUtilityService;
    private final FilePermissionService filePermissionService;
    private final AgentPaths agentPaths;
    private final Supplier<DarwinPlatform> darwinPlatformFactory;
    /**
     * Source of new GUIDs for load and clean; the injected constructor uses Computer::generateId.
     */
    private final Supplier<Long> guidSupplier;

    @Inject
    public IdentityInfo(final AgentFileUtilityService fileUtilityService, final FilePermissionService filePermissionService, final AgentPaths agentPaths) {
        this(fileUtilityService, filePermissionService, agentPaths, PlatformFactory::getDarwinPlatform,
             Computer::generateId);
    }

    /**
     * Lets callers supply the macOS platform handle and the GUID source, so tests can avoid native
     * calls and fix the generated value; every argument must be non-null.
     */
    IdentityInfo(final FileUtilityService fileUtilityService, final FilePermissionService filePermissionService,
                 final AgentPaths agentPaths, final Supplier<DarwinPlatform> darwinPlatformFactory,
                 final Supplier<Long> guidSupplier) {
        this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
        this.filePermissionService = Objects.requireNonNull(filePermissionService);
        this.agentPaths = Objects.requireNonNull(agentPaths);
        this.darwinPlatformFactory = Objects.requireNonNull(darwinPlatformFactory);
        this.guidSupplier = Objects.requireNonNull(guidSupplier);
    }

    public void load() {
        log.info("BEGIN GUID assignment");
        try {

            // Dev mode reads only the dev file and returns early, but the finally block still runs
            // and creates a GUID if the file had none.
            if (SystemProperties.isDevEnv()) {
                final boolean found = readFromDisk(getDevIdentityFilename());
                if (found) {
                    log.info("  GUID from dev identity.properties! guid=" + guid);
                }
                return;
            }

            if (SystemProperties.isOs(Os.Windows)) {
                final Path location = windowsLocation().resolve(FILENAME);
                final boolean found = readFromDisk(location);
                if (found) {
                    log.debug("Loaded identity file from {}", location);
                } else {
                    log.debug("Unable to load from {}", location);
                }
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                final Path location = agentPaths.getAppDataDirectory().resolve(FILENAME);
                final boolean found = readFromDisk(location);
                if (found) {
                    log.debug("Loaded identity file from {}", location);
                } else {
                    log.debug("Unable to load from {}", location);
                }
            } else if (SystemProperties.isOs(Os.Linux)) {
                final Path userHome = agentPaths.getUserHome();
                Path location = userHome.resolve(LINUX_HOME_LOCATION).resolve(FILENAME);
                // The home copy wins; /var/lib/lorbetec is read only when the home file yields no
                // GUID.
                boolean found = readFromDisk(location);
                if (!found) {
                    log.debug("Unable to load from {}", location);
                    location = LINUX_LOCATION.resolve(FILENAME);
                    found = readFromDisk(location);
                    if (found) {
                        log.debug("Loaded identity file from {}", location);
                    } else {
                        log.debug("Unable to load from {}", location);
                    }
                } else {
                    log.debug("Loaded identity file from {}", location);
                }
            } else {
                // The catch below only logs this, and the finally block still generates a GUID and
                // calls save, which fails the same way and also only logs.
                throw new DebugException("Not implemented on " + SystemProperties.getOptional("os.code"));
            }
        } catch (final Throwable t) {
            log.warn("  Unable to load computer identity. " + t.getMessage(), t);
        } finally {
            // Example: no file is found and guidSupplier returns 42, so guid becomes 42, origin
            // NEW, generated true, and the value is written immediately.
            if (guid == null) {
                setGuid(guidSupplier.get());
                log.info("  GUID created! guid=" + guid);
                this.origin = "NEW";
                this.generated = true;
                save();
            } else {
                log.info("  GUID loaded! guid=" + guid);
                this.generated = false;
            }
            log.info("END GUID assignment");
            // Ends load with a NullPointerException only if guidSupplier returned null.
            Objects.requireNonNull(guid);
        }
    }

    /**
     * Throws NullPointerException if called before load or another setter has assigned a GUID.
     */
    public synchronized long getGuid() {
        Objects.requireNonNull(guid);
        return guid;
    }

    @Deprecated
    public KeyPair getTransportKeyPair() {
        return transportKeyPair;
    }

    public Long getAuthDate() {
        return authDate;
    }

    @Deprecated
    public String getOfflinePasswordHash() {
        return offlinePasswordHash;
    }

    /**
     * Mark that the origin of the identity is from an existing GUID.
     * If the GUID is changing, then it is NOT generated.
     */
    void changeIdentity(final long guid, final String origin) {
        // Both sides box to Long, so equal values compare equal; an unchanged GUID keeps the
        // current generated flag.
        if (!Objects.equals(guid, this.guid)) {
            this.generated = false;
        }
        reset(guid, origin);
    }

    /**
     * This "generates" an identity, in the sense that there is no other linkage to
     * an object and it is a pure replacement for the GUID.
     */
    public void generateNewIdentity(final String origin) {
        // Uses UniqueId.generateId, not the injected guidSupplier.
        this.generated = true;
        reset(UniqueId.generateId(), origin);
    }

    /**
     * Clears authDate and the deprecated credentials whether or not the GUID changes, and always
     * saves; origin is updated only when the GUID actually changes.
     */
    private synchronized void reset(final long forceGuid, final String origin) {
        this.transportKeyPair = null;
        this.authDate = null;
        this.offlinePasswordHash = null;
        if (Objects.equals(forceGuid, guid)) {
            log.info("CHANGE COMPUTER IDENTITY! GUID reset but not changing. guid=" + guid + ", reason=" + origin);
        } else {
            setGuid(forceGuid);
            this.origin = "forced - " + origin;
            log.info("CHANGE COMPUTER IDENTITY! GUID reset to provided value. guid=" + guid + ", reason=" + origin);
        }
        save();
    }

    @VisibleForTesting
    void setGuid(final Long newGuid) {
        // A history entry is written only for a non-null value that differs from the current one;
        // passing null clears the GUID without any entry.
        if (newGuid != null && !newGuid.equals(guid)) {
            if (guid != null) {
                HistoryLogger.info(NLS.History.GUID_CHANGED, String.valueOf(guid), String.valueOf(newGuid));
            } else {
                HistoryLogger.info(NLS.History.GUID_SET, String.valueOf(newGuid));
            }
        }
        this.guid = newGuid;
    }

    /**
     * Null arguments leave the matching field unchanged; the file is written even when both are
     * null.
     */
    public synchronized void authorize(final Long newAuthDate, final Long newGuid) {
        if(newGuid != null) {
            setGuid(newGuid);
        }
        if(newAuthDate != null) {
            authDate = newAuthDate;
        }
        save();
    }

    /**
     * Every failure, including an unsupported OS or no writable location, is only logged, so
     * callers cannot tell whether the file was written.
     */
    public synchronized void save() {
        try {
            if (SystemProperties.isDevEnv()) {
                writeToDisk(getDevIdentityFilename());
                return;
            }

            if (SystemProperties.isOs(Os.Windows)) {
                writeToDisk(windowsLocation().resolve(FILENAME));
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                Path location = agentPaths.getAppDataDirectory();
                writeToDisk(location.resolve(FILENAME));
            } else if (SystemProperties.isOs(Os.Linux)) {
                // If both Linux writes return false, the thrown exception lands in the catch below
                // and is logged.
                boolean written = writeToDisk(LINUX_LOCATION.resolve(FILENAME));
                if (!written) {
                    final Path location = agentPaths.getUserHome().resolve(LINUX_HOME_LOCATION).resolve(FILENAME);
                    written = writeToDisk(location);
                }
                if (!written) {
                    throw new DebugRuntimeException();
                }
            } else {
                throw new DebugException("Not implemented on " + SystemProperties.getOptional("os.code"));
            }
        } catch (Throwable t) {
            log.warn("Unable to store computer identity. " + t.getMessage(), t);
        }
    }

    private Path windowsLocation() {
        return agentPaths.getAppDataDirectory();
    }

    /**
     * Returns true only when a GUID is held after reading; a missing file is logged at info, any
     * other error as a warning, and both give false.
     */
    private boolean readFromDisk(final Path filename) {
        try {
            Properties props;

            props = fileUtilityService.loadProperties(filename);

            readFromProperties(props);

            // Because readFromProperties keeps an existing GUID, this check also succeeds when the
            // GUID was set before reading, and origin then names this file.
            if (guid != null) {
                this.origin = "file: " + filename;
                this.generated = false;
                log.info("  GUID from file! guid=" + guid + ", file=" + filename);
            } else {
                log.info("  NO GUID in file! file=" + filename);
            }

            return guid != null;
        } catch (final FileNotFoundException | NoSuchFileException fnf) {
            log.info("  No GUID identity file, " + filename);
        } catch (final Throwable t) {
            log.warn("  Unable to read from disk, " + filename + ", " + t.getMessage(), t);
        }
        return false;
    }

    /**
     * A blank GUID ends reading early, so authDate and the deprecated values in such a file are
     * ignored; a non-numeric GUID throws NumberFormatException up to readFromDisk.
     */
    private void readFromProperties(final Properties props) {

        // GUID
        String value = props.getProperty(Keys.GUID);
        if (StringUtils.isBlank(value)) {
            final DebugException e = new DebugException("Missing GUID in .identity file. props=" + props);
            log.warn(e.toString(), e);
            return;
        }
        if (guid == null) { // Protect from overwriting an setGuid
            setGuid(Long.valueOf(value));
        }

        // Transport Key Pair
        String transportPubString = props.getProperty(Keys.TRANSPORT_PUBLIC_KEY);
        String transportPriString = props.getProperty(Keys.TRANSPORT_PRIVATE_KEY);
        // The pair is built only when both keys are present; a parse failure is logged and leaves
        // any earlier pair in place.
        if (StringUtils.isNotBlank(transportPubString) && StringUtils.isNotBlank(transportPriString)) {
            try {
                PublicKey tPubKey = RSAKeyUtility.getPublicKey(transportPubString);
                PrivateKey tPriKey = RSAKeyUtility.getPrivateKey(transportPriString);
                transportKeyPair = new KeyPair(tPubKey, tPriKey);
            } catch (GeneralSecurityException e) {
                DebugException d = new DebugException("Problem getting transport key pair " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
        value = props.getProperty(Keys.AUTH_DATE);
        if (StringUtils.isNotBlank(value)) {
            try {
                // An unparsable authDate is logged and the previous value is kept.
                authDate = Long.parseLong(value);
            } catch (final NumberFormatException nfe) {
                log.warn("Unable to read authDate, unknown format. " + value, nfe);
            }
        }
        value = props.getProperty(Keys.OFFLINE_PASSWORD_HASH);
        if (StringUtils.isNotBlank(value)) {
            offlinePasswordHash = value;
        }
    }

    /**
     * Returns false when the parent directory can't be created or the stream fails, which lets
     * save try the next Linux location; permission and attribute steps run only after a successful
     * write.
     */
    private boolean writeToDisk(final Path filename) {
        final Properties props = new Properties();
        if (guid == null) {
            final DebugException e = new DebugException("Writing .identity without GUID.");
            log.warn(e.toString(), e);
        }
        // Only GUID and authDate are stored here.
        props.setProperty(Keys.GUID, String.valueOf(guid));

        if (authDate != null) {
            props.setProperty(Keys.AUTH_DATE, authDate.toString());
        }

        final File file = fileUtilityService.newFile(filename.toString());
        if ( !file.getParentFile().exists() ) {
            final boolean success = fileUtilityService.ensurePath(file);
            if (!success) {
                return false;
            }
        }
        try (final FileOutputStream outputStream = fileUtilityService.newFileOutputStream(file)) {
            props.store(outputStream, "LorbeTec identity properties");
        } catch (final IOException e) {
            log.warn(e.toString());
            return false;
        }
        // Permissions are adjusted after store has created the file.
        filePermissionService.adjustPermissions(file.toPath());
        filePermissionService.logPermissions(file.toPath());

        // On macOS the file gets the extended attribute that excludes it from system backups.
        if (SystemProperties.isOs(Os.Macintosh)) {
            final String key = "com.apple.metadata:com_apple_backup_excludeItem";
            final byte[] value = "com.apple.backupd".getBytes(StandardCharsets.UTF_8);
            darwinPlatformFactory.get().setxattr(filename.toString(), key, value);
        }

        return true;
    }

    /**
     * Clears the auth date; when all is set, also deletes the identity files and assigns a new GUID.
     */
    public void clean(final boolean all) {
        log.info("CLEANING GUID");
        System.out.println("CLEANING GUID");

        if (all) {
            if (SystemProperties.isDevEnv()) {
                cleanFile(getDevIdentityFilename());
            } else if (SystemProperties.isOs(Os.Windows)) {
                cleanLocations(windowsLocation());
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                Path location = agentPaths.getAppDataDirectory();
                cleanLocations(location);
            } else if (SystemProperties.isOs(Os.Linux)) {
                // Both Linux locations are removed, since load may read either.
                cleanLocations(LINUX_LOCATION);
                Path location = agentPaths.getUserHome().resolve(LINUX_HOME_LOCATION);
                cleanLocations(location);
            }
            // The replacement GUID is only held in memory; the deleted files stay absent until a
            // later save, and generated and origin keep their old values.
            setGuid(guidSupplier.get());
        }
        authDate = null;
        // Only the partial clean writes the file, keeping the GUID and dropping authDate.
        if (!all) {
            save();
        }
        log.info("GUID reset to generated value. guid=" + guid);
    }

    @Deprecated
    public void removeTransportKeys() {
        transportKeyPair = null;
    }

    private void cleanLocations(final Path location) {
        cleanFile(location.resolve(FILENAME));
    }

    /**
     * Missing files are skipped; a failed delete or any exception is only logged.
     */
    private void cleanFile(final Path filename) {
        try {
            final File file = fileUtilityService.newFile(filename.toString());
            if (file.exists()) {
                final boolean deleted = fileUtilityService.deleteAll(file);
                if (deleted) {
                    log.info("DELETED file=" + filename);
                    System.out.println("DELETED file=" + filename);
                } else {
                    log.warn("FAILED to delete file=" + filename);
                    System.out.println("FAILED to delete file=" + filename);
                }
            }
        } catch (final Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    public boolean isGenerated() {
        return generated;
    }

    /**
     * This method purely presents useful information in debugging.
     * The origin field is NEVER persisted.
     */
    String getOrigin() {
        return origin;
    }

    private Path getDevIdentityFilename() {
        return agentPaths.getAppDataDirectory().resolve(FILENAME_DEV);
    }

    @Override
    public String toString() {
        return Long.toString(guid);
    }

    /**
     * getGuid throws when no GUID is set; that is caught and logged, and the remaining lines are
     * skipped.
     */
    public void log() {
        try {
            log.info("IdentityInfo.guid=" + this.getGuid());
            log.info("IdentityInfo.authDate=" + this.getAuthDate());
            log.info("IdentityInfo.generated=" + generated);
            log.info("IdentityInfo.origin=" + getOrigin());
        } catch (final Throwable t) {
            log.warn(t.toString(), t);
        }
    }

}
