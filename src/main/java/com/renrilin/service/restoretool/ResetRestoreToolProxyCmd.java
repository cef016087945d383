/*
 * Runtime command that asks RestoreToolService to remove a given old proxy for a user; it returns
 * null because its result type is Void.
 */
package com.renrilin.service.restoretool;

import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.service.ApiClientCmd;

import javax.inject.Inject;

public class ResetRestoreToolProxyCmd extends ApiClientCmd<Void> {

    /**
     * Public so field injection can set it before exec is called.
     */
    @Inject
    public RestoreToolService restoreToolServce;

    private final String userName;
    private final RestoreToolProxy oldProxy;

    public ResetRestoreToolProxyCmd(String userName, RestoreToolProxy oldProxy) {
        this.userName = userName;
        this.oldProxy = oldProxy;
    }

    @Override
    public Void exec() {
        restoreToolServce.removeRestoreToolProxy(userName, oldProxy);
        return null;
    }

}
