/*
 * Request identified only by a MessageId value, covering simple archive password and question
 * actions. SimpleResponseMessage carries the same enum back.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class SimpleRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 6288646613145714361L;

    public static enum MessageId {
        CHANGE_ARCHIVE_PASSWORD, CREATE_ARCHIVE_PASSWORD, CHANGE_ARCHIVE_QUESTION, RESET_ARCHIVE_PASSWORD
    }

    /**
     * Stays null after the no-argument constructor until fromObject copies it in.
     */
    private MessageId messageId;

    // Serialized
    public SimpleRequestMessage() {
    }

    public SimpleRequestMessage(final MessageId id) {
        this.messageId = id;
    }

    public MessageId getMessageId() {
        return this.messageId;
    }

    @Override
    public void fromObject(final Object o) {
        final SimpleRequestMessage msg = (SimpleRequestMessage) o;
        this.messageId = msg.messageId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces text such as "SimpleRequestMessage@<hash>[RESET_ARCHIVE_PASSWORD]" and does not
        // use the parent's toString. getClass makes a subclass show its own name.
        builder.append(getClass().getSimpleName());
        builder.append("@").append(hashCode());
        builder.append("[");
        builder.append(this.messageId);
        builder.append("]");
        return builder.toString();
    }
}
