// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * A friend asks for space to back up to this user. One alert per user.
 */
public class FriendSpaceRequestAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public FriendSpaceRequestAlert(int userId, String displayName) {
        super(FriendSpaceRequestAlert.class.getName() + "-" + userId, DESKTOP, 0, userId, displayName);
    }
}
