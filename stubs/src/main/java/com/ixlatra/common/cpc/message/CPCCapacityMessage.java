// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import java.util.List;

/**
 * Asks the authority whether the destinations in use have room.
 */
public class CPCCapacityMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 1L;

    private List<Long> destinationGuids;

    public CPCCapacityMessage() {
    }

    public CPCCapacityMessage(List<Long> destinationGuids) {
        this.destinationGuids = destinationGuids;
    }

    public List<Long> getDestinationGuids() {
        return destinationGuids;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[destinationGuids=" + destinationGuids + "]";
    }
}
