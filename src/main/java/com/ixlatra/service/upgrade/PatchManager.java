/*
 * Applies a downloaded patch archive. run wraps doPatch with history entries and turns any
 * Throwable into an unknown-failure record. doPatch rejects invalid, older or not-newer versions,
 * then extracts the archive into a fresh directory and reads upgrade.properties from it. It may
 * run a preflight class from the extracted files, stores rollback versions in the service config
 * and calls lifecycle cleanup. Only if a second hash of the extracted files matches the first does
 * it launch the upgrade command. Failures record an UpgradeFailure code on the repository, and
 * failures after cleanup restart the service.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.io.FileUtilityService;
import com.renrilin.lang.DynamicClassLoader;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.upgrade.PatchListBuilder;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Time;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class PatchManager {

    private static final Logger log = LoggerFactory.getLogger(PatchManager.class, "UPGRADE:: ");

    private final IServiceConfig config;
    private final IServiceLifecycle lifecycle;
    private final FileUtilityService fileUtilityService;
    private final UpgradeStateRepository repository;
    private final AgentPaths agentPaths;

    @Inject
    public PatchManager(final IServiceConfig config, final IServiceLifecycle lifecycle,
            final FileUtilityService fileUtilityService, final UpgradeStateRepository repository, final AgentPaths agentPaths) {

        this.config = config;
        this.lifecycle = lifecycle;
        this.fileUtilityService = fileUtilityService;
        this.repository = repository;
        this.agentPaths = agentPaths;
    }

    /**
     * Returns true only when doPatch got the upgrade command started; a null name returns false
     * and writes no history; the stopwatch is only logged, as time elapsed since file validation.
     */
    public boolean run(final String patchName, final Stopwatch timeSizeFileValidation) {
        try {
            log.trace("PatchManager.run()");
            if (patchName == null) {
                // No upgrades to run.
                log.debug("No patches to run.");
                return false;
            }

            log.debug("Running PatchManager...");

            // The version is parsed from the patch name and used as the history value for the
            // upgrade, installed and failed entries.
            final long version = PatchListBuilder.getVersionNumber(patchName);
            final String formatVersion = Long.toString(version);
            HistoryLogger.info(PatchManager.class.getSimpleName() + ".upgrade", formatVersion);
            final boolean result = doPatch(patchName, timeSizeFileValidation);
            if (result) {
                HistoryLogger.info(PatchManager.class.getSimpleName() + ".installed", formatVersion);
            } else {
                HistoryLogger.info(PatchManager.class.getSimpleName() + ".failed", formatVersion);
            }
            return result;
        } catch (final Throwable e) {
            log.error("Problem running patch manager!", e);
            repository.setFailure(UpgradeFailure.PF_UNKNOWN_FAILURE);
            return false;
        }
    }

    private boolean doPatch(final String upgradeName, final Stopwatch timeSizeFileValidation) {
        final long localVersion = CPVersion.getVersion();
        final long patchVersion = PatchListBuilder.getVersionNumber(upgradeName);

        // This is the only version check that records a failure code; the downgrade and
        // not-newer-build checks below return false without one.
        if (patchVersion < 1) {
            // we must have a valid upgradeVersion
            log.warn("Not applying patch, invalid patchVersion; patchVersion={}, CPVersion={}", patchVersion, localVersion);
            repository.setFailure(UpgradeFailure.PF_UNKNOWN_FAILURE);
            return false;
        }

        final long localBuildNumber = CPVersion.getBuildNumberAsLong();
        final long patchBuildNumber = PatchListBuilder.getBuildNumber(upgradeName);
        log.info("Validating patch before applying; upgradeName={}, patchVersion={}, patchBuildNumber={}, localVersion={}, localBuildNumber={}",
                upgradeName, patchVersion, patchBuildNumber, localVersion, localBuildNumber);

        // Example: patchVersion 5 with localVersion 6 is rejected here, while patchVersion 7 with
        // localVersion 6 skips both checks and proceeds whatever the build numbers are.
        if (patchVersion < localVersion) {
            // We do not support downgrades
            log.warn("Not applying patch, invalid patchVersion; patchVersion={}, CPVersion={}", patchVersion, localVersion);
            return false;
        }

        // Example: with both versions 5, patch build 2 against local build 2 is rejected, and
        // patch build 3 against local build 2 proceeds.
        if (patchVersion == localVersion) {
            // then we need a newer build-number
            if (patchBuildNumber <= localBuildNumber) {
                // our locally installed build-number is higher than or equal to the patch
                // always taken when patchBuildNumber equals 0, since localBuildNumber will have a value of 0 or higher
                log.info("Not applying patch, build number is not higher than our own; patchVersion={}, localVersion={}, patchBuildNumber={}, localBuildNumber={}",
                        patchVersion, localVersion, patchBuildNumber, localBuildNumber);
                return false;
            }

            // patchBuildNumber must be greater than 0
        }

        // Store the last known good version for rollback purposes
        final ServiceConfig config = this.config.getConfig();
        // Example: upgradePath /u, patchVersion 7, patchBuildNumber 3 and time 1000 give
        // /u/7_3.1000; with build number 0 the name is /u/7.1000.
        final String upgradePath = agentPaths.getUpgradeDirectory().toString();
        final StringBuilder sb = new StringBuilder();
        sb.append(upgradePath).append("/");
        sb.append(patchVersion);
        // won't be true if the build number is empty (that is == 0).
        if (patchBuildNumber > 0) {
            sb.append("_").append(patchBuildNumber);
        }
        // The millisecond suffix gives each attempt made at a different time its own directory,
        // even for the same version and build.
        sb.append(".").append(Time.getNowInMillis());
        final File upgradeVersionDir = fileUtilityService.newFile(sb.toString());

        log.info("Upgrade into {}", upgradeVersionDir.getAbsolutePath());

        // Make sure the upgrade directory exists.
        if (!upgradeVersionDir.exists()) {
            final boolean mkdirs = fileUtilityService.mkdirs(upgradeVersionDir);
            if (!mkdirs) {
                log.warn("Unable to upgrade, failed to create the upgrade directory={}", upgradeVersionDir.getAbsolutePath());
                repository.setFailure(UpgradeFailure.PF_MISSING_UPGRADE_FOLDER);
                return false;
            }

            // ensureDirectory is called only when the directory was created here, not when it
            // already existed.
            agentPaths.ensureDirectory(upgradeVersionDir.toPath());
        }

        // Extract the upgrade
        final File upgradeFile = fileUtilityService.newFile(upgradePath + "/" + upgradeName);
        try {
            log.info("Upgrade extracting {}. Elapsed time since file validation: {}", upgradeFile.getName(), timeSizeFileValidation);
            fileUtilityService.unzip(upgradeFile, upgradeVersionDir);
        } catch (Exception e) {
            log.warn("Unable to upgrade, failed to extract the upgrade. upgradeFile={}, upgradeVersionDir={}",
                    upgradeFile.getAbsolutePath(), upgradeVersionDir.getAbsolutePath(), e);
            // On extraction failure the downloaded archive is deleted; the version directory
            // created above is not removed.
            fileUtilityService.deleteAll(upgradeFile);
            repository.setFailure(UpgradeFailure.PF_FAILED_TO_EXTRACT);
            return false;
        }

        // Extract upgrade information
        final PropertiesUtil upgradeProps = new PropertiesUtil();
        // A missing upgrade.properties returns false without setting a failure code, while other
        // read errors record PF_FAILED_TO_READ_PROPERTIES.
        final File upgradePropsFile = fileUtilityService.newFile(upgradeVersionDir, "upgrade.properties");
        log.info("Upgrade reading {}", upgradePropsFile);
        try (InputStream in = fileUtilityService.newFileInputStream(upgradePropsFile)) {
            upgradeProps.getProperties().load(in);
            log.info("Upgrade properties: {}. Elapsed time since file validation: {}", upgradeProps.getProperties(), timeSizeFileValidation);
        } catch (NumberFormatException e) {
            log.warn("Invalid 'keep' property in upgrade.properties. upgradePropsFile={}", upgradePropsFile, e);
        } catch (FileNotFoundException e) {
            log.warn("Unable to upgrade, could not find upgrade.properties. upgradePropsFile={}", upgradePropsFile, e);
            fileUtilityService.deleteAll(upgradeFile);
            return false;
        } catch (Exception e) {
            log.warn("Unable to upgrade, failed to read upgrade.properties. upgradePropsFile={}", upgradePropsFile, e);
            fileUtilityService.deleteAll(upgradeFile);
            repository.setFailure(UpgradeFailure.PF_FAILED_TO_READ_PROPERTIES);
            return false;
        }

        // generate hash of upgrade for comparison before running the upgrade script
        String expected = generateDirectoryChecksum(upgradeVersionDir.toPath());
        // execute preflight step on upgrade
        final String preflightClassName = upgradeProps.getOptional("preflightClassname");
        // The preflight is optional; its class is loaded from the extracted directory, must have a
        // no-argument constructor and implement IPreflight, and any failure is logged without
        // stopping the patch.
        if (StringUtils.isNotBlank(preflightClassName)) {
            try {
                log.info("Loading preflightClassName={}", preflightClassName);
                final DynamicClassLoader cl = new DynamicClassLoader(upgradeVersionDir);
                final Class<?> c = cl.loadClass(preflightClassName);
                IPreflight preflight = (IPreflight) c.getDeclaredConstructor().newInstance();
                log.info("Executing preflight={}", preflight);
                lifecycle.runPatchPreflight(preflight);
                log.info("DONE Executing preflight={}", preflight);
            } catch (Exception e) {
                log.warn("Failed to execute preflightClassName={}", preflightClassName, e);
            }
        }

        // Execute the upgrade script to run the upgrade.
        final String command = upgradeProps.getRequired("command");
        if (StringUtils.isBlank(command)) {
            log.warn("Unable to upgrade, upgrade properties is missing upgrade command.");
            repository.setFailure(UpgradeFailure.PF_FAILED_TO_READ_PROPERTIES);
            return false;
        }

        // Update our rollback info in the ServiceConfig
        config.servicePeer.upgradeVersion.setValue(patchVersion);
        config.servicePeer.upgradeBuildNumber.setValue(patchBuildNumber);
        config.servicePeer.lastKnownVersion.setValue(localVersion);
        config.servicePeer.lastKnownBuildNumber.setValue(localBuildNumber);
        this.config.persist(); // updated versions information

        // From here on, every false result is preceded by lifecycle.restart().
        lifecycle.cleanup(true);

        // execute generateDirectoryChecksum once more for comparison
        String actual = generateDirectoryChecksum(upgradeVersionDir.toPath());

        // Any changed, added or removed file alters the concatenated hashes, so the strings differ
        // and the command is not run.
        if (!Objects.equals(actual, expected) ) {
            log.error("Upgrade files have been tampered with. We are unable to continue.");
            // the upgrade script will not run, so restart the service ourselves
            lifecycle.restart();
            return false;
        }

        log.info("Attempting to run upgrade script: '{}'.", command);
        final Stopwatch sw = Stopwatch.createStarted();
        // True is returned as soon as the command has been started; the patch result itself is not
        // awaited here.
        if (execUpgradeCommand(command, upgradeVersionDir)) {
            log.info("Upgrade script has been started successfully, cmd={}, elapsed={}", command, sw);
            return true;
        }

        log.error("Failure while attempting to start the upgrade script, cmd={}, elapsed={}", command, sw);
        lifecycle.restart();
        return false;
    }

    /**
     * Concatenates the hex SHA-256 of every regular file in Files.walk order; a walk IOException
     * is logged at debug level and the hashes gathered so far are returned, so two files normally
     * yield a 128-character string.
     */
    private String generateDirectoryChecksum(Path upgradeFile) {
        Stopwatch sw = Stopwatch.createStarted();
        var sb = new StringBuilder();
        try (Stream<Path> paths = Files.walk(upgradeFile) ) {
            paths.filter(Files::isRegularFile)
                .forEach(path -> sb.append( generateFileChecksum(path.toFile())));
        } catch (IOException e) {
            log.debugWithTraceStack("Unable to calculate hash of directory", e);
        }
        log.info("Generated directory checksum in {}", sw);

        return sb.toString();
    }

    /**
     * Returns the literal "unsupported" on IOException, so one unreadable file still leaves a
     * comparable directory string.
     */
    private String generateFileChecksum(File f) {
        try {
            String t = fileUtilityService.generateSha256Checksum(f).asHex();
            log.info("Checksum for {} is {}", f, t);

            return t;
        }
        catch (IOException e) {
            log.warn("Unable to generate file checksum", e);
            return "unsupported";
        }
    }

    // protected for testing since otherwise testing this patch manager would actually execute commands
    protected boolean execUpgradeCommand(String commandLine, File runDir) {
        if (runDir.getAbsolutePath().contains("app_service")) {
            log.errorWithNewlines("\n\nUPGRADE FAILED - unable to apply upgrade from a developer environment.\n");
            System.exit(0);
            return false;
        }

        return SystemUtil.executeCommand(commandLine, runDir, true);
    }
}
