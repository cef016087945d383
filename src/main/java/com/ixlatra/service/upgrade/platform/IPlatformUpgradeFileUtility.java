package com.ixlatra.service.upgrade.platform;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.model.ServiceModel;

import java.nio.file.Path;

/**
 * Disk access for upgrades that run while the engine is offline. Paths are returned even when the
 * file is absent, so callers check existence or rely on loadServiceModel falling back to an empty
 * model.
 */
public interface IPlatformUpgradeFileUtility {
    /**
     * @return the path to the service model file (if it exists)
     */
    Path getServiceModelPath();

    /**
     * @return the path to the service config my.service.xml (if it exists)
     */
    Path getServiceConfigPath();

    /**
     * @return true if the universal storage locations already exist on disk.
     */
    boolean doesUniversalStorageExist();

    /**
     * @return true if the authorized storage file (adb) already exists
     */
    boolean doesAuthorizedStorageExist();

    /**
     * @return true if the service config disk file exists
     */
    boolean isServiceConfigOnDisk();

    /**
     * Loads the {@link ServiceModel} from disk.
     *
     * @param modelFile the model file
     * @return the loaded model, or a new, empty instance of {@link ServiceModel} if <code>modelFile</code> does not
     *         exist or cannot be loaded
     */
    ServiceModel loadServiceModel(Path modelFile);

    /**
     * @return a config object read from disk. (my.service.xml)
     * @throws Exception if the xml file cannot be read for some reason
     */
    ServiceConfig loadMyServiceXml() throws Exception;

    /**
     * Deletes a file originally loaded from disk. Currently this is used to delete
     * - the original "serviceModelXMLFile" (service.model)
     * - the original "serviceConfigXmlFile" (my.service.xml)
     *
     * @param file the file to delete
     */
    void delete(Path file);
}
