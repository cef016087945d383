/*
 * Passes the user's dont-show-again choice for the home message from the API layer to the client
 * runtime, which runs a HomeMessageDontShowAgainCmd carrying the same flag.
 */
package com.renrilin.service.clientcustomization;

import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntime;

import javax.inject.Inject;

public class HomeMessageDontShowAgainApiCmd extends ApiClientCmd<Void> {

    private IClientRuntime runtime;
    private final boolean dontShowAgain;

    /**
     * The runtime arrives by method injection, so exec depends on this setter having been called
     * first.
     */
    @Inject
    void setRuntime(IClientRuntime runtime) {
        this.runtime = runtime;
    }

    public HomeMessageDontShowAgainApiCmd(final boolean dontShowAgain) {
        this.dontShowAgain = dontShowAgain;
    }

    @Override
    public Void exec() {
        runtime.run(new HomeMessageDontShowAgainCmd(dontShowAgain));
        return null;
    }
}
