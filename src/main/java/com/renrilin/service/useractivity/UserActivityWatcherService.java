package com.renrilin.service.useractivity;

import com.renrilin.service.IAuthorizedService;

/**
 * User Activity Watcher (UAW) Service. UAW is our cross-platform way of watching if a user is 'present'. We provide this
 * 'present' status at the command line for debugging.
 * <p>
 * A user may or may not be 'present'. Present means the user isn't away from their keyboard (i.e. 'idle').
 * <p>
 * Note the UAW service is backed by a native library.
 */
public interface UserActivityWatcherService extends IAuthorizedService {
    /**
     * The class this interface is bound to.
     */
    static Class<? extends UserActivityWatcherService> getImpl() {
        return UserActivityWatcherServiceImpl.class;
    }

    /**
     * @return False if the user is currently 'away'. (i.e. they aren't interacting with their computer, they're idle).
     */
    boolean isPresent();

    /**
     * Publishes the last known presence as an event, whether or not the service has started.
     */
    void postCurrentStatus();

    /**
     * Overrides detection for durationSeconds. forceClear drops the override.
     */
    void forceStatus(boolean isPresent, int durationSeconds);

    void forceClear();
}
