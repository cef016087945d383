// Stand-in for the vendor's time library, written from its callers: the service clock as a date-time.
package com.renrilin.time.impl;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import com.renrilin.time.ITimeService;
import com.renrilin.utils.Time;

/** The service's clock ({@link Time}, which the time command can move) in the default time zone. */
public class TimeService implements ITimeService {

    @Override
    public ZonedDateTime getNow() {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(Time.getNowInMillis()), ZoneId.systemDefault());
    }
}
