/*
 * Redirects the JVM temp directory to a tmp folder under the configuration directory, and empties
 * that folder when asked. setup checks that the folder exists (creating it if absent), is a
 * directory and is writable, throwing DebugRuntimeException if any check fails. It then saves the
 * prior java.io.tmpdir value under system.java.io.tmpdir and points both java.io.tmpdir and
 * jna.tmpdir at the folder. cleanup deletes each direct child of the same folder and logs how many
 * went. All file-system, path and property access goes through SystemDependencies, so a test can
 * pass its own implementation to the package-private constructor, while the public constructor
 * wires the real one.
 */
package com.renrilin.service.app;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.SystemPropertiesService;
import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The Service provides its own temporary folder inside the conf folder and overrides the default temp folder with it.
 */
public class ServiceTempFolder {

    private static final Logger log = LoggerFactory.getLogger(ServiceTempFolder.class, "TMP:: ");

    /**
     * The outer class reaches the file system, the conf path and system properties only through
     * this object.
     */
    private final SystemDependencies dependencies;

    public ServiceTempFolder() {
        this(new SystemDependenciesImpl());
    }

    /**
     * Package-private so a substitute implementation can drive every check in ensureTempFolder and
     * cleanup.
     */
    ServiceTempFolder(SystemDependencies dependencies) {
        this.dependencies = dependencies;
    }

    private Path getTempFolder() {
        // Recomputed on each call rather than cached, so setup and cleanup both use the conf
        // directory current at that moment. toAbsolutePath keeps the property values absolute even
        // when the conf path is relative, so a conf path of "conf" becomes the working directory
        // plus conf/tmp.
        return dependencies.getConfPath().resolve("tmp").toAbsolutePath();
    }

    public void setup() {
        // The folder is validated before any property changes, because ensureTempFolder throws and
        // leaves all three properties untouched if the folder is missing, not a directory or not
        // writable.
        Path tmpPath = getTempFolder();
        ensureTempFolder(tmpPath);
        // Read before java.io.tmpdir is overwritten below; after that, the prior value survives
        // only under system.java.io.tmpdir.
        String originalTemp = dependencies.getSystemProperty(Config.JAVA_TMP_DIR.getPropertyName());

        // Set the original temporary value as an available system property.
        dependencies.setSystemProperty(Config.SYSTEM_JAVA_TMP_DIR.getPropertyName(),
            originalTemp);

        // The JVM and JNA temp settings both point at the same folder.
        dependencies.setSystemProperty(Config.JAVA_TMP_DIR.getPropertyName(), tmpPath.toString());
        dependencies.setSystemProperty(Config.JNA_TMP_DIR.getPropertyName(), tmpPath.toString());
        log.info("Using temp folder {} instead of the default {}", tmpPath, originalTemp);
    }

    /**
     * Checks run in a fixed order: existence (creating the folder if needed), then type, then
     * writability. Each failed check logs an error and throws, so a normal return means the
     * dependencies report a writable directory at the path.
     */
    private void ensureTempFolder(Path path) {
        if (!dependencies.fileExists(path)) {
            dependencies.mkdirs(path);
            // Existence is checked again after mkdirs because mkdirs returns nothing; a failed
            // creation only shows up here.
            if (!dependencies.fileExists(path)) {
                log.error("WARNING:: Temp folder {} doesn't exist. "
                    + "This may cause serious failures.", path);
                throw new DebugRuntimeException("Required temporary path {} "
                    + "doesn't exist.", path);
            } else {
                log.debug("TMP folder {} CREATED!", path);
            }
        } else {
            log.trace("TMP folder {} already exists.", path);
        }

        // Also runs for a path that already existed, so a plain file named tmp is rejected here.
        if (!dependencies.isDirectory(path)) {
            log.error("Temp folder {} is not a directory. This may cause serious failures.", path);
            throw new DebugRuntimeException("Required temporary path {} is not a directory.", path);
        }
        log.trace("TMP folder {} is correctly a directory.", path);

        // Write permission is granted before it is tested, so a directory that lacked write access
        // but can be changed still passes. logPermissions records the resulting state before the
        // final check.
        dependencies.setWritable(path);
        dependencies.logPermissions(path);

        // This is the deciding check; the result of setWritable itself is never inspected.
        if (!dependencies.isWritable(path)) {
            log.error("Temp folder {} is not writable. This may cause serious failures.", path);
            throw new DebugRuntimeException("Required temporary path {} is not writable.", path);
        }
        log.trace("TMP folder {} is correctly writable.", path);
    }

    /**
     * A failure to list the folder does not escape: the IOException is logged as a warning and the
     * method returns.
     */
    public void cleanup() {
        Stopwatch sw = Stopwatch.createStarted();
        Path path = getTempFolder();
        try {
            if (dependencies.fileExists(path)) {
                // Only direct children are listed. Each goes through cleanupFile, and count
                // tallies those reported deleted, so a folder with 3 entries where one delete
                // fails logs 2.
                long count = dependencies.listFiles(path)
                        .filter(this::cleanupFile)
                        .count();

                // A count of zero covers both an empty folder and one where every delete failed.
                if (count > 0) {
                    log.debug("Cleaned up {} files in temporary folder {} in {}", count, path, sw);
                } else {
                    log.debug("SKIP cleanup of the temporary folder, {} contains no files to cleanup.", path);
                }
            } else {
                log.debug("SKIP cleanup of the temporary folder, {} folder doesn't exist.", path);
            }
        } catch (IOException e) {
            log.warn("Unable to cleanup temporary files, file to get list of files in {}", path, e);
        }
    }

    /**
     * Turns any exception from deleteAll into false, so one failing entry does not stop the stream
     * from reaching the remaining entries.
     */
    private boolean cleanupFile(Path path) {
        try {
            boolean deleted = dependencies.deleteAll(path);
            log.trace("Delete temporary file/folder {}; deleted={}", path, deleted);
            return deleted;
        } catch (Exception e) {
            log.warn("Unable to cleanup temporary file {}, {}.",
                path, e.getMessage());
            return false;
        }
    }

    /**
     * Declares the three property keys that setup reads and writes, each annotated to default to
     * null and not to require a restart; only their names are used in this class.
     */
    @PropertyContainer
    public static class Config {
        @Property(name = "java.io.tmpdir", defaultToNull = true, requiresRestart = false)
        @PropertyDescription("The main temporary directory used by the application.")
        public static PathProperty JAVA_TMP_DIR = PathProperty.create();

        @Property(name = "jna.tmpdir", defaultToNull = true, requiresRestart = false)
        @PropertyDescription("The JNA temporary directory used when JNA extracts native libraries.")
        public static PathProperty JNA_TMP_DIR = PathProperty.create();

        @Property(name = "system.java.io.tmpdir", defaultToNull = true, requiresRestart = false)
        @PropertyDescription("The main system temporary directory not usually used by the application.")
        public static PathProperty SYSTEM_JAVA_TMP_DIR = PathProperty.create();
    }

    /**
     * System dependencies used to manage the temp folder.
     */
    public interface SystemDependencies {
        Path getConfPath();
        String getSystemProperty(String propertyName);
        void setSystemProperty(String propertyName, String value);
        boolean fileExists(Path path);
        void mkdirs(Path path);
        boolean isDirectory(Path path);
        boolean isWritable(Path path);
        void setWritable(Path path);
        /**
         * May throw IOException, which cleanup catches and logs.
         */
        Stream<Path> listFiles(Path path) throws IOException;
        boolean deleteAll(Path path);
        void logPermissions(Path path);
    }

    /** Real implementation of the system dependencies. */
    private static class SystemDependenciesImpl implements SystemDependencies {

        /**
         * The same file utility instance serves deleteAll and the permission service.
         */
        private final AgentFileUtilityService fileUtilityService = new AgentFileUtilityService();
        private final AgentPaths agentPaths = new AgentPaths();
        private final FilePermissionService filePermissionService = new FilePermissionService(
            fileUtilityService,
            new SystemPropertiesService()
        );

        @Override
        public Path getConfPath() {
            return agentPaths.getConfDirectory();
        }

        @Override
        public String getSystemProperty(String propertyName) {
            return System.getProperty(propertyName);
        }

        @Override
        public void setSystemProperty(String propertyName, String value) {
            SystemProperties.setProperty(propertyName, value);
        }

        @Override
        public boolean fileExists(Path path) {
            return Files.exists(path);
        }

        @Override
        public void mkdirs(Path path) {
            agentPaths.ensureDirectory(path, true);
        }

        @Override
        public boolean isDirectory(Path path) {
            return Files.isDirectory(path);
        }

        @Override
        public boolean isWritable(Path path) {
            return Files.isWritable(path);
        }

        @Override
        public void setWritable(Path path) {
            // Only owner-writable unless this is a root install.
            boolean ownerOnly = !agentPaths.isRootInstall();
            // The second argument, ownerOnly, is true except on a root install; when it is false,
            // write permission is granted to every user.
            path.toFile().setWritable(true, ownerOnly);
        }

        @Override
        public Stream<Path> listFiles(Path path) throws IOException {
            // Files.list returns only the direct children of the folder.
            return Files.list(path);
        }

        @Override
        public boolean deleteAll(Path path) {
            return fileUtilityService.deleteAll(path.toFile());
        }

        @Override
        public void logPermissions(Path path) {
            filePermissionService.logPermissions(path);
        }
    }
}
