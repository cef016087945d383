package com.renrilin.throttle;

/**
 * Shares one run/sleep cycle among the throttler instances it hands out.
 */
public interface IThrottlerManager {

    IThrottlerInstance getInstance();

    /**
     * The share of each cycle that work may run, as "runMillis/cycleMillis".
     */
    String getInfo();

    /**
     * @param priority the percentage of each cycle that work may run, 1 to 100
     */
    void setPriority(int priority);
}
