/*
 * Runtime command that fetches one user's restore tool proxy from RestoreToolService and passes
 * the caller's callback through unchanged.
 */
package com.renrilin.service.restoretool;

import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.service.ApiClientCmd;

import java.util.Objects;
import java.util.function.Consumer;

import javax.inject.Inject;

public class GetRestoreToolProxyCmd extends ApiClientCmd<RestoreToolProxy> {

    /**
     * Public so it can be filled by field injection before exec runs.
     */
    @Inject
    public RestoreToolService restoreToolService;

    private final String userName;

    private final Consumer<RestoreToolProxy> resultFunction;

    public GetRestoreToolProxyCmd(String userName, Consumer<RestoreToolProxy> resultFunction) {
        this.userName = userName;
        this.resultFunction = resultFunction;
    }

    @Override
    public RestoreToolProxy exec() {
        // Fails fast with NullPointerException if the service was not injected.
        return Objects.requireNonNull(restoreToolService).getRestoreToolProxy(userName, resultFunction);
    }

}
