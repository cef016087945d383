/*
 * Request to replace an archive password, carrying the current and the new password and declaring
 * SimpleResponseMessage as its reply type.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(SimpleResponseMessage.class)
public class ChangeArchivePasswordRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 4338794542945824483L;

    private String currentPassword;
    private String newPassword;

    public ChangeArchivePasswordRequestMessage() {
    }

    public ChangeArchivePasswordRequestMessage(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    @Override
    public void fromObject(Object o) {
        // Copies both password references from another instance; o must be of this type or the
        // cast throws.
        ChangeArchivePasswordRequestMessage msg = (ChangeArchivePasswordRequestMessage) o;
        currentPassword = msg.currentPassword;
        newPassword = msg.newPassword;
    }

    public long getRemoteId() {
        return 4338794542945824483L;
    }

    /**
     * Prints only the class name and hash code, so neither password ever appears in the string
     * form, for example ChangeArchivePasswordRequestMessage@12345.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("@").append(hashCode());
        return builder.toString();
    }

}
