package com.ixlatra.common;

/**
 * A user of the social network, read only.
 */
public interface IUser {

    int getUserId();
}
