package com.renrilin.engine.v3.systemcheck;

/**
 * A periodic check scheduled by SystemCheckService. getDelay is in milliseconds and serves as both
 * the first delay and the gap between runs.
 */
public interface ICheckable<T> extends Runnable {
    /**
     * 
     * @return The delay between executions
     */
    public long getDelay();

    /**
     * 
     * @return The most up to date check value
     */
    public T getCurrentValue();

    /**
     * Runs the check
     */
    @Override
    public void run();
}
