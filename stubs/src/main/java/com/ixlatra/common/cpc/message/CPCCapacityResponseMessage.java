// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import java.util.Map;

/**
 * Whether each destination has room, by destination guid.
 */
public class CPCCapacityResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1L;

    private Map<Long, Boolean> capacityResults;

    public CPCCapacityResponseMessage() {
    }

    public CPCCapacityResponseMessage(Map<Long, Boolean> capacityResults) {
        this.capacityResults = capacityResults;
    }

    public Map<Long, Boolean> getCapacityResults() {
        return capacityResults;
    }

    @Override
    public String toString() {
        return super.toString() + "[capacityResults=" + capacityResults + "]";
    }
}
