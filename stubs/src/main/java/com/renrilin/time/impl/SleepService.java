// Stand-in for the vendor's time library, written from its callers: sleeps on the current thread.
package com.renrilin.time.impl;

import com.renrilin.time.ISleepService;

public class SleepService implements ISleepService {

    @Override
    public boolean sleep(final long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
