/*
 * Wraps the requested IPv4 preference in a PreferIP4UpdateCmd, runs it through the injected
 * IClientRuntime, and returns null to satisfy the Void type.
 */
package com.renrilin.service.dscp;

import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntime;

import javax.inject.Inject;

public class PreferIP4UpdateApiCmd extends ApiClientCmd<Void> {
    @Inject
    private IClientRuntime runtime;

    private final boolean preferIPv4;

    public PreferIP4UpdateApiCmd(boolean preferIPv4) {
        this.preferIPv4 = preferIPv4;
    }

    @Override
    public Void exec() {
        runtime.run(new PreferIP4UpdateCmd(preferIPv4));
        return null;
    }

}
