/*
 * Finds deploy.properties by checking the Java temp folder named in system properties first and
 * falling back to the app data directory. It then either loads the file into Properties or deletes
 * it. getProperties and deleteFile each resolve the path again, so a file in the temp folder hides
 * one in app data, and once the temp copy is deleted a later call resolves to the app data path. A
 * missing file and a read failure both give empty Properties instead of an exception.
 */
package com.renrilin.service.deployment;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.ServiceTempFolder;
import com.renrilin.utils.SystemPropertiesService;
import com.lorbetec.service.AgentPaths;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import javax.inject.Inject;

/**
 * Handle reading and deleting of the deploy.properties file, looked up in the java temp directory first and
 * then in the app data directory.
 *
 */
public class DeploymentPropertiesFile {
    private static final Logger log = LoggerFactory.getLogger(DeploymentPropertiesFile.class, "Deploy:: ");
    /**
     * The same file name is looked up in both locations.
     */
    private static final String DEPLOY_PROPERTIES_FILENAME = "deploy.properties";

    private final AgentPaths agentPaths;
    private final FileUtilityService fileUtilityService;
    private final SystemPropertiesService systemPropertiesService;

    @Inject
    public DeploymentPropertiesFile(AgentPaths agentPaths,
                                    FileUtilityService fileUtilityService,
                                    SystemPropertiesService systemPropertiesService) {
        this.agentPaths = agentPaths;
        this.fileUtilityService = fileUtilityService;
        this.systemPropertiesService = systemPropertiesService;
    }

    /**
     * Get the properties from the deployment properties file.
     *
     * @return Properties or empty properties.
     */
    public Properties getProperties() {
        Path deployPropertiesPath = getDeployPropertiesPath();
        // When neither location has the file, the resolved path is the app data one, which does
        // not exist, so a new empty Properties is returned.
        if (!fileUtilityService.exists(deployPropertiesPath)) {
            log.debug("Skip reading deployment properties, file doesn't exist {}", deployPropertiesPath);
            return new Properties();
        }

        try {
            log.debug("Reading deployment properties from {}.", deployPropertiesPath);
            Properties props = fileUtilityService.loadProperties(deployPropertiesPath);
            // The loaded properties are logged in full at info level.
            log.info("Read deployment properties {} from {}.", props, deployPropertiesPath);
            return props;
        } catch (IOException e) {
            log.warn("Unable to read deployment properties from {}, exists but failed to read.", deployPropertiesPath,
                    e);
            return new Properties();
        }
    }

    private Path getDeployPropertiesPath() {
        // A null temp folder property skips straight to the app data path.
        final Path tempDir = systemPropertiesService.getProperty(ServiceTempFolder.Config.SYSTEM_JAVA_TMP_DIR);
        if (tempDir != null) {
            final Path tempDeploymentProperties = tempDir.resolve(DEPLOY_PROPERTIES_FILENAME);
            // The temp copy is chosen only if it exists. Otherwise the app data path is returned
            // without an existence check, which both callers then perform.
            if (fileUtilityService.exists(tempDeploymentProperties)) {
                return tempDeploymentProperties;
            }
        }
        return agentPaths.getAppDataDirectory()
                .resolve(DEPLOY_PROPERTIES_FILENAME);
    }

    /**
     * Delete deploy properties file.
     */
    void deleteFile() {
        Path deployPropertiesPath = getDeployPropertiesPath();
        if (!fileUtilityService.exists(deployPropertiesPath)) {
            log.debug("SKIP deleting {}, file doesn't exist.", deployPropertiesPath);
            return;
        }

        // deleteAll takes a File, so the Path is converted. A false result is logged as a warning
        // and no exception reaches the caller.
        boolean deleted = fileUtilityService.deleteAll(deployPropertiesPath.toFile());
        if (deleted) {
            log.info("Deleted {}.", deployPropertiesPath);
        } else {
            log.warn("Failed to delete {}.", deployPropertiesPath);
        }
    }

}
