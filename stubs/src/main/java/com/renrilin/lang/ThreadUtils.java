// Stand-in for the vendor's language utilities, written from its callers: sleeps that keep the interrupt.
package com.renrilin.lang;

import java.time.Duration;

/**
 * Sleeps that return early when the thread is interrupted, leaving its interrupt flag set. The
 * instance method lets callers put another sleeper in its place.
 */
public class ThreadUtils {

    public void sleep(final long millis) {
        delay(millis);
    }

    public static void sleep(final Duration duration) {
        delay(duration.toMillis());
    }

    public static void delay(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
