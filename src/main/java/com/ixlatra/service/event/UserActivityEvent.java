package com.ixlatra.service.event;

/**
 * The user became present (active) or went away.
 */
public class UserActivityEvent implements IServiceEvent {

    private final boolean active;

    public UserActivityEvent(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
