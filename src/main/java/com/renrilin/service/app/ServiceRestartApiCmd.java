/*
 * Restarts the service through the injected lifecycle when run as an API command.
 */
package com.renrilin.service.app;

import com.renrilin.service.ApiClientCmd;

import javax.inject.Inject;

public class ServiceRestartApiCmd extends ApiClientCmd<Void> {

    @Inject
    private IServiceLifecycle lifecycle;

    @Override
    public Void exec() {
        lifecycle.restart();
        return null;
    }

}
