/*
 * Contract for controlling the service's life: asking whether it is stopped, restarting it,
 * shutting it down, deauthorizing it with a reason and optional text, cleaning up after a run with
 * or without deauthorization, and running a patch preflight.
 */
package com.renrilin.service.app;

import com.ixlatra.service.CPService;
import com.ixlatra.service.upgrade.IPreflight;

/**
 * Service lifecycle interface.
 */
public interface IServiceLifecycle {
    /**
     * @return true if service is stopped.
     */
    boolean isStopped();

    /**
     * Restart the service.
     */
    void restart();

    /**
     * Stop the service.
     */
    default void shutdown() {
        // The default shutdown delegates to CPService.exit with false; implementers may override
        // it.
        CPService.exit(false);
    }

    /**
     * De-authorize the service.
     *
     * @param type The reason enum for why we are performing a de-auth
     * @param desc An optional custom text message to give an optional user feedback on why
     */
    void deauthorize(final Enum<?> type, final String desc);

    /**
     * Clean up.
     *
     * @param deauth True if the user has deauthorized, false if they havent
     */
    void cleanup(final boolean deauth);

    /**
     * Run the patch preflight
     */
    void runPatchPreflight(final IPreflight preFlight);

}
