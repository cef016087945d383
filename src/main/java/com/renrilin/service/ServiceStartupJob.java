package com.renrilin.service;

/**
 * A startup job is a Runnable that will run when the service starts.
 */
public interface ServiceStartupJob extends Runnable {

    /**
     * Indicate if the startup job should be run for the given service start.
     *
     * @return true if the startup job should run, and false if it should not.
     */
    boolean include(boolean deauth);
}
