// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * A friend accepted this user's invitation. One alert per user.
 */
public class FriendInvitationAcceptedAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public FriendInvitationAcceptedAlert(int userId, String displayName) {
        super(FriendInvitationAcceptedAlert.class.getName() + "-" + userId, DESKTOP, 0, userId, displayName);
    }
}
