package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.io.Serializable;
import java.util.Objects;

/**
 * Where a plan's archive is kept at a destination, with its versions. Two PlanStorage are equal
 * when plan and destination are; the versions don't count.
 */
public class PlanStorage implements Serializable {

    private static final long serialVersionUID = 6119824461190527380L;

    private final PlanUid planUid;
    private final DestinationGuid destinationGuid;
    private final Long archiveVersion;
    private final Integer locationId;
    private final Integer locationVersion;

    private PlanStorage(Builder builder) {
        this.planUid = builder.planUid;
        this.destinationGuid = builder.destinationGuid;
        this.archiveVersion = builder.archiveVersion;
        this.locationId = builder.locationId;
        this.locationVersion = builder.locationVersion;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

    public Long getArchiveVersion() {
        return archiveVersion;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public Integer getLocationVersion() {
        return locationVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlanStorage)) {
            return false;
        }
        PlanStorage other = (PlanStorage) o;
        return Objects.equals(planUid, other.planUid) && Objects.equals(destinationGuid, other.destinationGuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(planUid, destinationGuid);
    }

    @Override
    public String toString() {
        return "PlanStorage[planUid=" + planUid + ", destinationGuid=" + destinationGuid + ", archiveVersion="
                + archiveVersion + ", locationId=" + locationId + ", locationVersion=" + locationVersion + "]";
    }

    public static class Builder {
        private PlanUid planUid;
        private DestinationGuid destinationGuid;
        private Long archiveVersion;
        private Integer locationId;
        private Integer locationVersion;

        public Builder planUid(PlanUid planUid) {
            this.planUid = planUid;
            return this;
        }

        public Builder destinationGuid(DestinationGuid destinationGuid) {
            this.destinationGuid = destinationGuid;
            return this;
        }

        public Builder archiveVersion(Long archiveVersion) {
            this.archiveVersion = archiveVersion;
            return this;
        }

        public Builder locationId(Integer locationId) {
            this.locationId = locationId;
            return this;
        }

        public Builder locationVersion(Integer locationVersion) {
            this.locationVersion = locationVersion;
            return this;
        }

        public PlanStorage build() {
            return new PlanStorage(this);
        }
    }
}
