/*
 * An upgrade step that can be run, reporting success, and can be asked whether it is already
 * applied.
 */
package com.ixlatra.service.upgrade;

public interface IUpgrade {

    /**
     *
     * @return true on success or false on error.
     */
    boolean run();

    boolean isAlreadyApplied();
}
