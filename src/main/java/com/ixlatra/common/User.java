package com.ixlatra.common;

import com.renrilin.io.Serializer;

import java.io.Serializable;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

/**
 * A user of the social network: this device's user, the authority's user or a friend.
 */
public class User implements IUser, Serializable {

    private static final long serialVersionUID = 1L;

    private int userId;
    private String userUid;
    private String username;
    private String email;
    private String firstName;
    private String lastName;
    private String nickname;
    private int orgId;
    private int parentOrgId;
    private String orgName;
    private long offeredBytes;
    private boolean blocked;
    private boolean offered;
    private boolean allowLocalFolders = true;
    private boolean autoOfferSelf = true;
    private boolean accepted;
    private boolean invited;
    private boolean friendshipInitiator;
    private boolean requestForSpace;

    @Override
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserUid() {
        return userUid;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * The nickname, else the first and last name, else the username.
     */
    public String getDisplayName() {
        if (StringUtils.isNotBlank(nickname)) {
            return nickname;
        }
        final String name = StringUtils.trimToEmpty(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
        return name.isEmpty() ? username : name;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getOfferedBytes() {
        return offeredBytes;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /** Whether this user offers this device space to back up to. */
    public boolean isOffered() {
        return offered;
    }

    public boolean isAllowLocalFolders() {
        return allowLocalFolders;
    }

    public boolean isAutoOfferSelf() {
        return autoOfferSelf;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isInvited() {
        return invited;
    }

    public boolean isFriendshipInitiator() {
        return friendshipInitiator;
    }

    public boolean isRequestForSpace() {
        return requestForSpace;
    }

    /**
     * The user as one token of a legacy message.
     */
    public String toProperty() {
        try {
            return Base64.getEncoder().encodeToString(Serializer.toBytes(this));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to write user " + userId, e);
        }
    }

    /**
     * Reads a token written by toProperty; null when it is not one.
     */
    public static User fromProperty(String property) {
        try {
            final Object o = Serializer.fromBytes(Base64.getDecoder().decode(property));
            return o instanceof User ? (User) o : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "User[userId=" + userId + ", username=" + username + ", orgId=" + orgId + ", blocked=" + blocked + "]";
    }
}
