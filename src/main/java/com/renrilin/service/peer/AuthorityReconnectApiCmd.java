/*
 * API command, runnable without authentication, that asks AuthorityReconnectService to reconnect
 * to the authority. It does a plain reconnect by default, or, after waitForReauth is called, a
 * reconnect that waits for reauthorization and receives the given duration in seconds.
 */
package com.renrilin.service.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.auth.AuthorityReconnectService;

import javax.inject.Inject;

@NoAuthRequired
public class AuthorityReconnectApiCmd extends ApiClientCmd<Void> {

    private static final Logger log = LoggerFactory.getLogger(AuthorityReconnectApiCmd.class);
    private boolean waitForReauth = false;
    private long durationInSeconds = 0L;

    @Inject
    AuthorityReconnectService authorityReconnectService;

    /**
     * Call this before exec; it returns this so calls can be chained. Without it, exec does a
     * plain reconnect and the zero duration is never used.
     */
    public AuthorityReconnectApiCmd waitForReauth(final long durationInSeconds) {
        this.waitForReauth = true;
        this.durationInSeconds = durationInSeconds;
        return this;
    }

    @Override
    public Void exec() {
        if (waitForReauth) {
            authorityReconnectService.reconnectWaitForReauth(durationInSeconds);
        } else {
            authorityReconnectService.reconnect();
        }
        // This is a Void command, so the result is always null.
        return null;
    }
}
