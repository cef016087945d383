package com.ixlatra.service.migration;

import com.renrilin.service.IAuthorizedService;

public interface IMigrationService extends IAuthorizedService {

    public enum Status {
        Stopped,
        BackingUp,
        Restoring
    }

    /**
     * Prefix shared by the migration loggers so their lines can be grouped.
     */
    public static final String LOG_PREFIX = "USMT:: ";

    /**
     * Return the current USMT status
     *
     * @return Status [Stopped, BackingUp, Restoring]
     */
    public Status getStatus();

    /**
     * Starts a backup of Windows user profile settings. Called by the scheduler.
     *
     * @return false if the job cannot be started
     */
    boolean backup();

    /**
     * Import a Windows user profile's settings.
     *
     * @return false if the job cannot be started
     */
    boolean importSettings(String userNameArgsString);

    /**
     * Returns the number of days between auto Windows user profile backups.
     */
    int getFrequency();

    boolean isEnabled();

    /**
     * The scheduler converts this to a local date-time and compares it with now minus getFrequency
     * days.
     */
    long getLastMigrationBackupAttemptMs();
}
