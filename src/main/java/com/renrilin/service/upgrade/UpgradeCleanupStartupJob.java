/*
 * Removes upgrade packages made stale by the running version, then clears leftover download files
 * from the temp directory. It reads the local version and build number and checks that the upgrade
 * directory is set, exists, is a directory and is readable. It then parses each entry's name with
 * PatchListBuilder and deletes entries older than the local install, whether files or directories.
 * Temp files are matched by a name prefix and a .dl suffix and deleted. This second step also runs
 * when the upgrade directory has no entries, but not when any of the four directory checks returns
 * early.
 */
package com.renrilin.service.upgrade;

import com.ixlatra.common.CPVersionService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Path;
import java.util.Arrays;

import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;

public class UpgradeCleanupStartupJob implements ServiceStartupJob {
    private static final Logger log = LoggerFactory.getLogger(UpgradeCleanupStartupJob.class);

    private final FileUtilityService fileUtilityService;
    private final AgentPaths agentPaths;
    private final CPVersionService cpVersionService;

    @Inject
    public UpgradeCleanupStartupJob(FileUtilityService fileUtilityService, AgentPaths agentPaths, CPVersionService cpVersionService) {
        this.fileUtilityService = fileUtilityService;
        this.agentPaths = agentPaths;
        this.cpVersionService = cpVersionService;
    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Method never reads temp files, just deletes any matching the pattern c42.*.dl")
    public void run() {
        final long localVersion = cpVersionService.getVersionNumber();
        final long localBuildNumber = cpVersionService.getBuildNumber();
        final Path upgradePath = agentPaths.getUpgradeDirectory();

        // Note that an upgrade dir might exist with no upgrade files just as readily as one with.
        log.debug("Upgrade cleanup, upgradePath={}, version={}, buildNumber={}", upgradePath, localVersion, localBuildNumber);

        if (upgradePath == null) {
            log.debug("SKIP upgrade cleanup, null upgrade directory.");
            return;
        }
        if (!fileUtilityService.exists(upgradePath)) {
            log.debug("SKIP upgrade cleanup, upgrade directory does not exist.");
            return;
        }
        if (!fileUtilityService.isDirectory(upgradePath.toFile())) {
            log.warn("SKIP upgrade cleanup, upgrade directory is not a directory.");
            return;
        }
        if (!fileUtilityService.isReadable(upgradePath)) {
            log.warn("SKIP upgrade cleanup, upgrade directory is not readable.");
            return;
        }

        final File[] upgradeFiles = fileUtilityService.listFiles(upgradePath.toFile(), null);
        var upgradeStopwatch = new Stopwatch();

        if (ArrayUtils.isEmpty(upgradeFiles)) {
            log.debug("SKIP upgrade cleanup, upgrade directory does not contain any upgrade files");
        } else {
            int jarDeleteCount = 0;
            int dirDeleteCount = 0;
            upgradeStopwatch.reset();
            for (var file : upgradeFiles) {
                // for this to work in all cases, version and build number would need to be saved in the directory name as well
                long fileVersionNumber = PatchListBuilder.getVersionNumber(file.getName());
                long fileBuildNumber = PatchListBuilder.getBuildNumber(file.getName());
                // && binds tighter than ||, so an entry is deleted when its version is older, or
                // when the versions match, it carries a build number and the local build is newer.
                // With local 700000 build 200, 600000.cpvpkg is deleted since 700000 > 600000,
                // 700000_123456.cpvpkg is kept since 200 > 123456 is false, and 700000.cpvpkg is
                // kept because its build parses to 0. A name that does not match the pattern
                // parses to version 0, so it is deleted whenever the local version is above 0.
                if (localVersion > fileVersionNumber || localVersion == fileVersionNumber && fileBuildNumber != 0 && localBuildNumber > fileBuildNumber) {
                    // Directories and files are counted separately for the summary log, and
                    // deleteAll is called on both kinds.
                    if (file.isDirectory()) {
                        dirDeleteCount++;
                    } else {
                        jarDeleteCount++;
                    }
                    fileUtilityService.deleteAll(file);
                    log.info("Upgrade cleanup, file or directory={} was removed with version number {} and build number {}", file.getName(), fileVersionNumber, fileBuildNumber);
                } else {
                    log.debug("Upgrade cleanup, file or directory={} was not removed with version number {} and build number {}", file.getName(), fileVersionNumber, fileBuildNumber);
                }
            }
            upgradeStopwatch.stop();
            log.info("Upgrade cleanup took {} and deleted {} upgrade jars and {} upgrade directories ", upgradeStopwatch.toString(), jarDeleteCount, dirDeleteCount);
        }

        var tempDir = fileUtilityService.newFile(SystemProperties.getTempDir());
        // Only regular files whose names start with the prefix and end in .dl are picked, so
        // directories are left alone.
        var tempFilter = (FileFilter) pathname -> pathname.isFile() && pathname.getName().startsWith("c42.") && pathname.getName().endsWith(".dl");
        var tempFiles = fileUtilityService.listFiles(tempDir, tempFilter);
        if (ArrayUtils.isEmpty(tempFiles)) {
            log.debug("SKIP temp cleanup, temp directory does not contain any temp files");
        } else {
            upgradeStopwatch.reset();
            Arrays.stream(tempFiles).forEach(fileUtilityService::deleteAll);
            upgradeStopwatch.stop();
            log.info("Temp cleanup, {} files were removed", tempFiles.length);
        }
    }

    @Override
    public boolean include(boolean deauth) {
        // Runs whenever deauth is false, with no OS or environment check.
        return !deauth;
    }
}
