package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;

import java.io.Serializable;
import java.util.Objects;

/**
 * A storage destination the authority offers, and the cluster guid of the authority that runs it
 * (0 when unknown).
 */
public class Destination implements Serializable {

    private static final long serialVersionUID = -2470931752938154417L;

    private final DestinationGuid guid;
    private final String name;
    private final long authorityClusterGuid;

    public Destination(DestinationGuid guid, String name, long authorityClusterGuid) {
        this.guid = guid;
        this.name = name;
        this.authorityClusterGuid = authorityClusterGuid;
    }

    public DestinationGuid getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public long getAuthorityClusterGuid() {
        return authorityClusterGuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Destination)) {
            return false;
        }
        Destination other = (Destination) o;
        return authorityClusterGuid == other.authorityClusterGuid && Objects.equals(guid, other.guid)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(guid, name, authorityClusterGuid);
    }

    @Override
    public String toString() {
        return "Destination[guid=" + guid + ", name=" + name + ", authorityClusterGuid=" + authorityClusterGuid + "]";
    }
}
