/*
 * Reads the local user and the local computer from the SocialNetworkModel passed in at
 * construction, and keeps no other state.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.service.model.SocialNetworkModel;

/**
 * Used to get the local user's identity.
 */
public class LocalIdentity {

    private final SocialNetworkModel sm;

    public LocalIdentity(final SocialNetworkModel socialNetworkModel) {
        this.sm = socialNetworkModel;
    }

    public User getLocalUser() {
        return sm.getMyUser();
    }

    public Computer getLocalComputer() {
        return sm.getMyComputer();
    }

}
