/*
 * Request to change an archive's question and answer, carrying the current password alongside them
 * and declaring SimpleResponseMessage as its reply type.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(SimpleResponseMessage.class)
public class ChangeArchiveQuestionRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 3766105190458837012L;

    private String currentPassword;
    private String question;
    private String answer;

    public ChangeArchiveQuestionRequestMessage() {
    }

    public ChangeArchiveQuestionRequestMessage(String currentPassword, String question, String answer) {
        this.currentPassword = currentPassword;
        this.question = question;
        this.answer = answer;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    @Override
    public void fromObject(Object o) {
        // Copies all three string references; o must be of this type or the cast throws.
        ChangeArchiveQuestionRequestMessage msg = (ChangeArchiveQuestionRequestMessage) o;
        currentPassword = msg.currentPassword;
        question = msg.question;
        answer = msg.answer;
    }

    public long getRemoteId() {
        return 3766105190458837012L;
    }

    /**
     * Only the class name and hash code are printed, so the password, question and answer never
     * appear in the string form.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("@").append(hashCode());
        return builder.toString();
    }

}
