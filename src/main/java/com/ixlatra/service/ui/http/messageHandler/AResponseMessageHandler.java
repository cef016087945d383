package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.CPService;
import com.renrilin.service.IApiClientRuntime;

/**
 * Base for response handlers. Both fields are set once in the constructor and shared by every
 * subclass.
 */
public abstract class AResponseMessageHandler implements IResponseMessageHandler {

    /**
     * Do not use this is if there is an {@link IApiClientRuntime} easily available.
     */
    @Deprecated
    protected final CPService app;
    protected final IApiClientRuntime runtime;

    public AResponseMessageHandler(IApiClientRuntime runtime, CPService app) {
        this.runtime = runtime;
        this.app = app;
    }
}
