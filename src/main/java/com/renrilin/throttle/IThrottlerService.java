package com.renrilin.throttle;

/**
 * Hands out the throttlers that the backup engine's work loops call.
 */
public interface IThrottlerService {

    IThrottlerInstance getBackupThrottlerInstance();

    /**
     * The share of each cycle that work may run, as "runMillis/cycleMillis".
     */
    String getInfo();

    /**
     * @param priority the percentage of each cycle that work may run, 1 to 100
     */
    void setPriority(int priority);
}
