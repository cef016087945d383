package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

/**
 * Message to reset the archive password. Carries the answer to the security question and the new archive password;
 * answered with a {@link SimpleResponseMessage}.
 */
@ResponseType(SimpleResponseMessage.class)
public class ResetArchivePasswordRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 5387794857316680467L;

    private String currentAnswer; // the answer to the user's security question
    private String newPassword; // a new archive password

    public ResetArchivePasswordRequestMessage() {
    }

    public ResetArchivePasswordRequestMessage(String currentAnswer, String newPassword) {
        this.currentAnswer = currentAnswer;
        this.newPassword = newPassword;
    }

    public String getCurrentAnswer() {
        return currentAnswer;
    }

    public String getNewPassword() {
        return newPassword;
    }

    @Override
    public void fromObject(Object o) {
        ResetArchivePasswordRequestMessage msg = (ResetArchivePasswordRequestMessage) o;
        // Reads the source's fields directly. The strings are shared with it.
        this.currentAnswer = msg.currentAnswer;
        this.newPassword = msg.newPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Only the class name and hash code are printed, e.g.
        // "ResetArchivePasswordRequestMessage@12345". The security answer and new password never
        // appear in the returned string.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@");
        builder.append(hashCode());
        return builder.toString();
    }
}
