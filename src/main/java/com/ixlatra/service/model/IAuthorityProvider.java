package com.ixlatra.service.model;

import com.ixlatra.common.Computer;

/**
 * Looks up the authority computers of the social network.
 */
public interface IAuthorityProvider {

    Computer getPrivateAuthority();

    Computer getAuthorityByGuid(long guid);

    boolean isPrivateAuthority(long guid);
}
