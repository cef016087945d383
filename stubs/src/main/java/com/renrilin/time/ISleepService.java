// Stand-in for the vendor's time library, written from its callers: a sleep that tests can replace.
package com.renrilin.time;

public interface ISleepService {

    /** Sleeps; an interrupt ends the sleep early, stays set on the thread and gives false. */
    boolean sleep(long millis);
}
