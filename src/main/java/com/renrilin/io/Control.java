package com.renrilin.io;

/**
 * Asked by long-running work between steps; throws when the work must stop.
 */
public interface Control {

    void check() throws ControlException;
}
