// Stand-in for the vendor's time library, written from its callers: sleeps on the current thread.
package com.renrilin.time.impl;

import com.renrilin.time.ISleepService;

public class SleepService implements ISleepService {

    @Override
    public void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
