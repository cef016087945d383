/*
 * Sets a named system property in the running process and, only when persist is true, also writes
 * it to storage so it is kept; no authorization is required.
 */
package com.renrilin.service.app;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

/**
 * Set a custom system property on the local system, and store it if persist is requested.
 */
@NoAuthRequired
public class PropertySetApiCmd extends ApiClientCmd<Void> {
    private static final Logger log = LoggerFactory.getLogger(PropertySetApiCmd.class);

    @Inject
    private UniversalStorageService storage;

    private final String name;
    private final String value;
    private final boolean persist;

    public PropertySetApiCmd(String name, String value, boolean persist) {
        // Both name and value must be non-null; a null fails here with NullPointerException rather
        // than during exec.
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(value);
        this.name = name;
        this.value = value;
        this.persist = persist;
    }

    @Override
    public Void exec() {
        if (persist) {
            storage.setSystemProperty(name, value);
        }
        // The local value is set whether or not persist is true.
        SystemProperties.setProperty(name, value);
        log.info("Set system property {}={}, persist={}", name, value, persist);
        return null;
    }
}
