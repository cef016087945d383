package com.renrilin.throttle;

/**
 * Called by a work loop between steps; sleeps when the loop has used up its share of the current cycle.
 */
public interface IThrottlerInstance {

    default void throttle() {
        throttle(false);
    }

    /**
     * @param force sleep out the rest of the cycle even if the run share is not used up
     */
    void throttle(boolean force);
}
