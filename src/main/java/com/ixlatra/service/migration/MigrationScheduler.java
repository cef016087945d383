/*
 * Runs as a periodic system check that starts a user profile migration backup once enough days
 * have passed since the last attempt. The watcher uses getDelay as the pause between checks and
 * calls performCheck for each check. performCheck reads the enabled flag, the interval in days and
 * the last attempt time from the migration service, and calls backup when a backup is due.
 */
package com.ixlatra.service.migration;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.renrilin.watcher.ISystemCheck;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

/**
 * Determines if it is time to run another USMT user profile backup, and starts one if necessary.
 */
public class MigrationScheduler implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(MigrationScheduler.class, IMigrationService.LOG_PREFIX);

    private final IMigrationService migrationService;

    @PropertyContainer
    public static final class Config {

        /**
         * The value is read as minutes, so the default of 5 makes getDelay return 300000 ms.
         */
        @Property(name = "c42.user.migration.delay", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("The interval on which the client checks to determine if it is time to start another user profile backup attempt. (run Scanstate.exe)")
        static TimeProperty MIGRATION_BACKUP_CHECK_DELAY = TimeProperty.create(TimeUnit.MINUTES);
    }

    MigrationScheduler(IMigrationService service) {
        migrationService = service;
    }

    /**
     * How long to wait before the next check.
     *
     * @return interval in milliseconds
     */
    @Override
    public long getDelay() {
        return Config.MIGRATION_BACKUP_CHECK_DELAY.getMillis();
    }

    /**
     * Called periodically. If scheduled, starts a USMT backup job.
     */
    @Override
    public boolean performCheck() {
        log.debug("Checking if the user migration job needs to run");

        // The check returns false only when migration is disabled; otherwise it returns true,
        // whether or not a backup started.
        if (!migrationService.isEnabled()) {
            log.debug("Skipping user migration job; this is a Windows only feature, and must be enabled via the web console, org settings.");
            return false;
        }

        LocalDateTime now = Time.now();
        int intervalDays = migrationService.getFrequency();
        LocalDateTime lastScanstateAttempt = Time.toLocalDateTime(migrationService.getLastMigrationBackupAttemptMs());

        log.debug("User migration job scheduled to run every {} days, last run {}, now {}",
                  intervalDays, lastScanstateAttempt, now);

        // A backup is due only when the last attempt is strictly more than intervalDays before
        // now. For example, with an interval of 7 and a last attempt at noon on day 1, the check
        // is not due at noon on day 8, but is due one minute later.
        if (now.minusDays(intervalDays).isAfter(lastScanstateAttempt)) {
            log.info("User migration job scheduled to run. STARTING USER PROFILE BACKUP.");

            migrationService.backup();
        }

        return true;
    }
}
