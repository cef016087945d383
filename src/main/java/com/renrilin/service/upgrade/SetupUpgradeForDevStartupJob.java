/*
 * In a development environment, seeds the upgrade backup area from a chosen test fixture on a
 * fresh setup. It reads the upgradeDir service argument, finds that name under conf/test/upgrade
 * and copies it into backups/upgrade. An existing .identity file there means the setup is not
 * fresh and ends the job. An unknown name prints the available fixtures and ends the process.
 */
package com.renrilin.service.upgrade;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.utils.SystemProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SetupUpgradeForDevStartupJob implements ServiceStartupJob {
    private static final Logger log = LoggerFactory.getLogger(SetupUpgradeForDevStartupJob.class);
    private final ServiceArguments arguments;

    @Inject
    public SetupUpgradeForDevStartupJob(ServiceArguments arguments) {
        this.arguments = arguments;
    }
    @Override
    public void run() {
        // Both paths are relative to the process working directory.
        var to = Paths.get("backups/upgrade");
        var devUpgradeSrc = Paths.get("conf/test/upgrade/");
        var identityFile = to.resolve(".identity");

        // not a fresh setup
        if (Files.exists(identityFile)) {
            return;
        }

        Optional<String> upgradeDir = arguments.getOptional("upgradeDir");
        // A missing or blank upgradeDir argument means no fixture was asked for, so startup goes
        // on without one.
        if (upgradeDir.isEmpty() || StringUtils.isBlank(upgradeDir.get())) {
            return;
        }

        try {
            if (!Files.exists(devUpgradeSrc.resolve(upgradeDir.get()))) {
                System.out.println("\n\nFAILURE: upgrade path doesn't exist: " + upgradeDir.get());
                System.out.println("\nAvailable upgrades for testing:");
                var upgrade = devUpgradeSrc.toFile().toPath();
                Files.list(upgrade)
                        .map(Path::getFileName)
                        .forEach(System.out::println);
                System.out.println("\n");
                // Exits with status 1, so a mistyped fixture name stops startup instead of
                // continuing with an empty upgrade area.
                System.exit(1);
            }

            var from = devUpgradeSrc.resolve(upgradeDir.get());
            Files.createDirectories(to);
            // Copies the fixture's contents, not the fixture directory itself, into
            // backups/upgrade.
            FileUtils.copyDirectory(from.toFile(), to.toFile());
        } catch (Exception e) {
            throw new RuntimeException("Unable to setup upgrades for IDE development.", e);
        }
    }

    @Override
    public boolean include(boolean deauth) {
        return !deauth && SystemProperties.isDevEnv();
    }
}
