// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

import java.io.Serializable;

/**
 * An alert the service shows its user. Flag 1 marks a desktop alert, flag 2 logs its history line
 * as a warning.
 */
public interface IAlert extends Serializable {

    String getGuid();

    boolean isExpired();

    /** True when every bit of flags is set. */
    boolean isFlags(int flags);

    /** True when any bit of flags is set. */
    boolean isAnyFlags(int flags);

    /** The history bundle key to log when the alert is added; null for none. */
    String getHistoryMessage();

    Object[] getHistoryMessageObjects();
}
