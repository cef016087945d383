// Stand-in for the vendor's system-watcher library, written from its callers: a check that the SystemWatcher runs every getDelay() milliseconds.
package com.renrilin.watcher;

public interface ISystemCheck {

    long getDelay();

    /**
     * Runs the check; false reports that it failed.
     */
    boolean performCheck();
}
