/*
 * Removes a named system property both from persistent storage and from the running process,
 * without requiring authorization; the name is checked for null when the command is built, so exec
 * does not receive a null name.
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
 * Remove a custom system property from storage and the local system.
 */
@NoAuthRequired
public class PropertyRemoveApiCmd extends ApiClientCmd<Void> {
    private static final Logger log = LoggerFactory.getLogger(PropertyRemoveApiCmd.class);

    @Inject
    private UniversalStorageService storage;

    private final String name;

    public PropertyRemoveApiCmd(String name) {
        Preconditions.checkNotNull(name);
        this.name = name;
    }

    @Override
    public Void exec() {
        // Storage is cleared first, and then the in-process value is set to null.
        storage.removeSystemProperty(name);
        SystemProperties.setProperty(name, null);
        log.info("Removed system property {}", name);
        return null;
    }
}
