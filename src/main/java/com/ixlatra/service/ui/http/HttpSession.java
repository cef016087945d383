/*
 * Adds a remote-UI flag to the shared session type and reports it, with the session id, from
 * toString.
 */
package com.ixlatra.service.ui.http;

import com.renrilin.messaging.SessionImpl;

public class HttpSession extends SessionImpl {

    /**
     * Nothing here assigns it, so it stays false unless subclass or package code sets it.
     */
    protected boolean remoteUISession;

    protected HttpSession(final Builder builder) {
        super(builder);
    }

    public boolean isRemoteUI() {
        return this.remoteUISession;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("id=").append(getSessionId());
        buffer.append(", remoteUISession=").append(isRemoteUI());
        buffer.append(" ]");
        return buffer.toString();
    }
}
