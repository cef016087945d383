package com.ixlatra.service.upgrade.platform;

/**
 * Contract for one standalone upgrade step. The manager calls isAlreadyApplied first and calls run
 * only when it returns false.
 */
public interface IPlatformUpgrade {
    /**
     * @return the simple classname of this class
     */
    default String getClassName() {
        return this.getClass().getSimpleName();
    }

    /**
     * @return true if the upgrade was already applied or should NOT be applied, otherwise false if it still needs to be
     *         applied.
     */
    boolean isAlreadyApplied();

    /**
     * Runs a standalone platform upgrade. The next time the engine is run the upgrade should already be applied. An
     * example would be an update to the service.model while the engine is offline while updating the application.
     * <p>
     * The caller should use {@link #isAlreadyApplied()} to determine if the upgrade was already applied. */
    void run();
}
