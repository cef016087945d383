// Stand-in for the vendor's time library, written from its callers: a sleep that tests can replace.
package com.renrilin.time;

public interface ISleepService {

    /** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
    void sleep(long millis);
}
