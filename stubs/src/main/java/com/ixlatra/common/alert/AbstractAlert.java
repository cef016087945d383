// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

import com.renrilin.utils.Time;

import java.util.Arrays;

/**
 * Base of the alerts: a guid (the class name, plus a qualifier for alerts that exist once per
 * subject), the flags, the time it was raised, an optional expiry and the values its text shows.
 */
public abstract class AbstractAlert implements IAlert {

    private static final long serialVersionUID = 1L;

    public static final int DESKTOP = 1;
    public static final int WARNING = 2;

    private final String guid;
    private final String type;
    private final int flags;
    private final long timestamp;
    private final long expires;
    private final Object[] params;

    protected AbstractAlert(String guid, int flags, long expires, Object... params) {
        this.guid = guid;
        this.type = getClass().getSimpleName();
        this.flags = flags;
        this.timestamp = Time.getNowInMillis();
        this.expires = expires;
        this.params = params;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public boolean isExpired() {
        return expires > 0 && Time.getNowInMillis() > expires;
    }

    @Override
    public boolean isFlags(int flags) {
        return (this.flags & flags) == flags;
    }

    @Override
    public boolean isAnyFlags(int flags) {
        return (this.flags & flags) != 0;
    }

    @Override
    public String getHistoryMessage() {
        return null;
    }

    @Override
    public Object[] getHistoryMessageObjects() {
        return params;
    }

    @Override
    public String toString() {
        return type + "[guid=" + guid + ", flags=" + flags + ", timestamp=" + timestamp + ", expires=" + expires + ", params="
                + Arrays.toString(params) + "]";
    }
}
