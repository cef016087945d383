/*
 * One-time upgrade step keyed by a flag on the service model. isAlreadyApplied checks the flag,
 * and run sets it before deleting three paths, one under the v3 metadata directory and two under
 * the cache directory. Each deletion is retried once after five seconds.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.model.IServiceModel;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.time.ISleepService;
import com.lorbetec.service.AgentPaths;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Removes forensics metadata:
 *   - ldb_metadata in the v3 metadata directory
 *   - re (raw events) in the cache directory
 *   - pe (processed events) in the cache directory
 */

public class UpgradeRemoveForensicsMetadata implements  IUpgrade {

    private static final Logger log = LoggerFactory.getLogger(UpgradeRemoveForensicsMetadata.class, "FORENSICS_CLEANUP:: ");

    /**
     * The simple class name is the flag key, so renaming the class makes the step run again on
     * services that already applied it.
     */
    private static final String NAME = UpgradeRemoveForensicsMetadata.class.getSimpleName();

    private static final String levelDbMetadataFileName = "ldb_metadata";
    private static final String rawEventsFileName = "re";
    private static final String processedEventsFileName = "pe";

    @Inject
    private IServiceModel serviceModel;

    @Inject
    private FileUtilityService fileUtilityService;

    @Inject
    private ISleepService sleepService;

    @Inject
    private AgentPaths agentPaths;

    @Override
    public boolean isAlreadyApplied() {
        return serviceModel.isUpgradeFlag(NAME);
    }

    @Override
    public boolean run() {
        // The flag is set before any deletion, so a deletion that fails is not attempted again on
        // later runs.
        serviceModel.addUpgradeFlag(NAME);

        final Path v3AppDir = agentPaths.getV3MetadataDirectory();
        final Path cacheDir = agentPaths.getCacheDirectory();

        List<File> foldersToDelete = Arrays.asList(
                fileUtilityService.newFile(v3AppDir.resolve(levelDbMetadataFileName).toString()),
                fileUtilityService.newFile(cacheDir.resolve(rawEventsFileName).toString()),
                fileUtilityService.newFile(cacheDir.resolve(processedEventsFileName).toString())
        );

        foldersToDelete.forEach( this::deleteFile );

        // False tells the caller that no restart is needed for this step.
        return false;
    }

    private void deleteFile(final File fileToDelete) {

        // A path that does not exist is skipped without deleting or waiting.
        if (!fileToDelete.exists()) {
            log.debug("dir not present. could not delete: {}", fileToDelete.getName());
            return;
        }

        boolean successfullyDeleted = fileUtilityService.deleteAll(fileToDelete, true, true );

        if (successfullyDeleted) {
            log.info("DELETED {}", fileToDelete.getName());
            return;
        }

        log.info("Unable to delete {}. Waiting 5s to try again.", fileToDelete.getName());
        // Only one retry follows the 5000 ms wait, and a second failure is just logged.
        sleepService.sleep(5000); // wait before retrying the delete
        successfullyDeleted = fileUtilityService.deleteAll(fileToDelete, true, true );

        if (successfullyDeleted) {
            log.info("DELETED {}", fileToDelete.getName());
        }
        else {
            log.info("SKIP forensics cleanup, attempted but failed to delete {}. Giving up.", fileToDelete.getName());
        }

    }
}
