package com.renrilin.service.plan;

import com.renrilin.keys.PlanUid;

/**
 * The authority's answer about one plan: whether it exists and is active, and whether this user
 * and this device still belong to it.
 */
public class PlanMembership {

    public final PlanUid planUid;
    public final boolean exists;
    public final boolean isActive;
    public final boolean isUserMember;
    public final boolean isDeviceMember;

    private PlanMembership(Builder builder) {
        this.planUid = builder.planUid;
        this.exists = builder.exists;
        this.isActive = builder.active;
        this.isUserMember = builder.userIsMember;
        this.isDeviceMember = builder.deviceIsMember;
    }

    @Override
    public String toString() {
        return "PlanMembership[planUid=" + planUid + ", exists=" + exists + ", active=" + isActive + ", userIsMember="
                + isUserMember + ", deviceIsMember=" + isDeviceMember + "]";
    }

    public static class Builder {
        private PlanUid planUid;
        private boolean exists;
        private boolean active;
        private boolean userIsMember;
        private boolean deviceIsMember;

        public Builder planUid(PlanUid planUid) {
            this.planUid = planUid;
            return this;
        }

        public Builder exists(boolean exists) {
            this.exists = exists;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder userIsMember(boolean userIsMember) {
            this.userIsMember = userIsMember;
            return this;
        }

        public Builder deviceIsMember(boolean deviceIsMember) {
            this.deviceIsMember = deviceIsMember;
            return this;
        }

        public PlanMembership build() {
            return new PlanMembership(this);
        }
    }
}
