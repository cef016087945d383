// Stand-in for the vendor's time library, written from its callers: the current time, replaceable in tests.
package com.renrilin.time;

import java.time.ZonedDateTime;

public interface ITimeService {

    ZonedDateTime getNow();
}
