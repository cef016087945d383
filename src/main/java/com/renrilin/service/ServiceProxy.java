/*
 * Wraps Guava's Service.awaitRunning in an instance method that callers can hold.
 */
package com.renrilin.service;

import com.google.common.util.concurrent.Service;

public class ServiceProxy {
    /**
     * Calls the method {@code awaitRunning} on the parameter.
     */
    public void awaitRunning(final Service s) {
        // Blocks until the service is running; Guava throws IllegalStateException if it fails or
        // terminates first.
        s.awaitRunning();
    }
}
