package com.renrilin.utils;

public class MathUtils {

    /** The amount per second over the milliseconds; 0 when no time has passed. */
    public static double getRate(final long amount, final long millis) {
        return millis <= 0 ? 0d : amount * 1000d / millis;
    }
}
