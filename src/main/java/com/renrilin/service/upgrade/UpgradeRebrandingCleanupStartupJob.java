/*
 * On Windows, removes the application directory left under its old name beside the current working
 * directory, once per install. run checks a named upgrade flag and returns if it is set. Otherwise
 * it finds the old sibling directory, moves its usmt subdirectory into the working directory, then
 * deletes the old directory unless a file sits directly in it. A failed delete is retried once in
 * the background after a two-minute wait. The flag is recorded in a finally block, so the job is
 * not attempted again after it skips, completes or throws.
 */
package com.renrilin.service.upgrade;

import com.ixlatra.service.model.IServiceModel;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.time.ISleepService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;

public class UpgradeRebrandingCleanupStartupJob implements ServiceStartupJob {
    private static final Logger log = LoggerFactory.getLogger(UpgradeRebrandingCleanupStartupJob.class, "REBRAND_CLEANUP:: ");
    /**
     * The _11 suffix is part of the flag key, so a different suffix would be a new flag and would
     * let the job run again.
     */
    private static final String NAME = UpgradeRebrandingCleanupStartupJob.class.getSimpleName() + "_11";
    /**
     * In milliseconds: 120000 ms is the 120 s reported in the log messages.
     */
    private static final long RETRY_SLEEP = 120000L;

    private final AgentPaths agentPaths;
    private final IServiceModel serviceModel;
    private final FileUtilityService fileUtilityService;
    private final ISleepService sleepService;

    @Inject
    public UpgradeRebrandingCleanupStartupJob(AgentPaths agentPaths,
                                              IServiceModel serviceModel,
                                              FileUtilityService fileUtilityService,
                                              ISleepService sleepService) {
        this.agentPaths = agentPaths;
        this.serviceModel = serviceModel;
        this.fileUtilityService = fileUtilityService;
        this.sleepService = sleepService;
    }

    @Override
    public boolean include(boolean deauth) {
        return !deauth && SystemProperties.isOs(Os.Windows);
    }

    @Override
    public void run() {
        if (serviceModel.isUpgradeFlag(NAME)) {
            return;
        }

        try {
            var workingDirectory = agentPaths.getWorkingDirectory();
            var oldDirectory = workingDirectory.resolveSibling("Code42");

            // When the working directory already has the old name, resolveSibling returns the same
            // path, and deleting it would remove the running install.
            if (Objects.equals(workingDirectory, oldDirectory)) {
                log.info("SKIP rebranding cleanup, we don't want to delete ourselves.");
                return;
            }

            if (!fileUtilityService.exists(oldDirectory)) {
                log.info("SKIP rebranding cleanup, Code42 app directory doesn't exist; oldDirectory={}.", oldDirectory);
                return;
            }

            // usmt is moved first so it survives the delete that follows.
            moveUSMT(oldDirectory, workingDirectory);
            deleteOldDir(oldDirectory);
        } finally {
            serviceModel.addUpgradeFlag(NAME);
        }
    }

    private void deleteOldDir(Path oldDirectory) {

        // Only top-level entries are checked, so a file nested inside a subdirectory does not
        // block the delete.
        if (doesFileExistInPath(oldDirectory)) {
            log.info("SKIP rebranding cleanup, file exists in path; oldDirectory={}.", oldDirectory);
            return;
        }

        var successfullyDeleted = fileUtilityService.deleteAll(oldDirectory.toFile(), true, true);
        if (successfullyDeleted) {
            log.info("DELETED {}", oldDirectory);
            return;
        }

        log.info("Unable to delete {}. Waiting {}s to try again.", oldDirectory, RETRY_SLEEP / 1000);
        // runAsync uses the common pool, so run returns and startup continues while the retry
        // waits; its result is only logged.
        CompletableFuture.runAsync(() -> {
            sleepService.sleep(RETRY_SLEEP);
            if (fileUtilityService.deleteAll(oldDirectory.toFile(), true, true)) {
                log.info("DELETED {}", oldDirectory);
            } else {
                log.info("Unable to delete {} after waiting {}s.", oldDirectory, RETRY_SLEEP / 1000);
            }
        });

    }

    private void moveUSMT(Path oldDirectory, Path workingDirectory) {
        var usmtSource = oldDirectory.resolve("usmt");
        var usmtTarget = workingDirectory.resolve("usmt");

        if (!fileUtilityService.exists(usmtSource)) {
            log.info("SKIP moving USMT, it doesn't exist. {}", usmtSource);
            return;
        }

        try {
            fileUtilityService.move(usmtSource, usmtTarget);
            log.info("MOVED USMT from {} to {}.", usmtSource, usmtTarget);
        } catch (IOException e) {
            log.warnWithDebugStack("Unable to move existing usmt bin directory from {} to {}", e, usmtSource, usmtTarget);
        }
    }

    private boolean doesFileExistInPath(Path path) {
        var files = fileUtilityService.listFiles(path.toFile(), null);
        // A null or empty listing returns false, so an empty directory is deleted.
        return ArrayUtils.isNotEmpty(files) && Stream.of(files).anyMatch(Predicate.not(fileUtilityService::isDirectory));
    }

}
