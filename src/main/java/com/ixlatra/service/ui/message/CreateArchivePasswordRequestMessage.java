/*
 * Request carrying a new archive password with a question and an answer, answered by a
 * SimpleResponseMessage. fromObject copies all three strings from another instance. toString
 * prints only the class name and the hash code, so logging the message never includes the
 * password, question or answer.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(SimpleResponseMessage.class)
public class CreateArchivePasswordRequestMessage extends JsonRequestMessage implements IServiceMessage,
    IHttpMessage {
    private static final long serialVersionUID = 1172406774264962359L;

    private String password;
    private String question;
    private String answer;

    public CreateArchivePasswordRequestMessage() {
        super();
    }

    public CreateArchivePasswordRequestMessage(String password, String question, String answer) {
        this.password = password;
        this.question = question;
        this.answer = answer;
    }

    public String getPassword() {
        return password;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public void fromObject(Object o) {
        CreateArchivePasswordRequestMessage msg = (CreateArchivePasswordRequestMessage) o;
        this.password = msg.password;
        this.question = msg.question;
        this.answer = msg.answer;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Gives output such as CreateArchivePasswordRequestMessage@12345, built from the hash code
        // and without any field values.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@");
        builder.append(hashCode());
        return builder.toString();
    }
}
