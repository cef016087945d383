// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * A friend invites this user to back up to them. One alert per user.
 */
public class FriendInviteRequestAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public FriendInviteRequestAlert(int userId, String displayName) {
        super(FriendInviteRequestAlert.class.getName() + "-" + userId, DESKTOP, 0, userId, displayName);
    }
}
