package com.renrilin.engine.v3.event.internal;

import com.ixlatra.service.event.IServiceEvent;

/**
 * An event that represents an update to the blocklist status for a particular session.
 */
public class SessionBlocklistStatusUpdatedEvent implements IServiceEvent {

    private final long sessionId;
    private final boolean isBlocklisted;

    public SessionBlocklistStatusUpdatedEvent(long sessionId, boolean isBlocklisted) {
        this.sessionId = sessionId;
        this.isBlocklisted = isBlocklisted;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    public boolean getIsBlocklisted() {
        return this.isBlocklisted;
    }

}
