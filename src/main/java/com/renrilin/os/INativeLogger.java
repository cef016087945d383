/*
 * Declares a single no-argument hook, initializeLogger, with no result.
 */
package com.renrilin.os;

public interface INativeLogger {
    void initializeLogger();
}
