package com.ixlatra.common;

/**
 * A read-only view of a user.
 */
public class UnmodifiableUser implements IUser {

    private final User user;

    public UnmodifiableUser(User user) {
        this.user = user;
    }

    @Override
    public int getUserId() {
        return user.getUserId();
    }
}
