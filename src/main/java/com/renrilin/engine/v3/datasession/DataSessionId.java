/*
 * Abstract identity of a data session: a plan paired with a destination, both required non-null at
 * construction. Equality and hashing use only those two fields. equals also demands the same
 * concrete class, so two subclasses with identical plan and destination are unequal even though
 * their hash codes match. asString reuses toString, which gives the form [SID:plan>destination].
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.Identifier;
import com.renrilin.keys.PlanUid;
import com.google.common.base.Preconditions;

/**
 * Identifies a data session by its plan and destination.
 */
public abstract class DataSessionId implements Identifier {
    private static final long serialVersionUID = 4933127672989087172L;

    private final PlanUid planUid;
    private final DestinationGuid destinationGuid;

    public DataSessionId(PlanUid planUid, DestinationGuid destinationGuid) {
        // Either null argument throws NullPointerException before any field is set.
        Preconditions.checkNotNull(planUid);
        Preconditions.checkNotNull(destinationGuid);
        this.planUid = planUid;
        this.destinationGuid = destinationGuid;
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

    @Override
    public String asString() {
        return this.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(45);
        sb.append("[SID:");
        sb.append(this.planUid);
        sb.append(">");
        sb.append(this.destinationGuid);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // The result is 961 + 31*destinationHash + planHash. For example, with hashes 2 and 3 it
        // is 31*(31+2)+3 = 1026.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((destinationGuid == null) ? 0 : destinationGuid.hashCode());
        result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DataSessionId other = (DataSessionId) obj;
        if (destinationGuid == null) {
            if (other.destinationGuid != null)
                return false;
        } else if (!destinationGuid.equals(other.destinationGuid))
            return false;
        if (planUid == null) {
            if (other.planUid != null)
                return false;
        } else if (!planUid.equals(other.planUid))
            return false;
        return true;
    }
}
