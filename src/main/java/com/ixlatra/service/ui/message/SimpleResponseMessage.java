/*
 * Reply carrying the same MessageId as the request it answers. Success and errors come from
 * AbstractServiceResponseMessage, and this class adds only the id.
 */
package com.ixlatra.service.ui.message;

public class SimpleResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = 3424419537009045112L;
    private SimpleRequestMessage.MessageId messageId;

    // Serialized
    public SimpleResponseMessage() {
    }

    public SimpleResponseMessage(final SimpleRequestMessage.MessageId id) {
        this.messageId = id;
    }

    public SimpleRequestMessage.MessageId getMessageId() {
        return this.messageId;
    }

    @Override
    public void fromObject(final Object o) {
        // Parent state is copied before the id.
        super.fromObject(o);
        final SimpleResponseMessage msg = (SimpleResponseMessage) o;
        this.messageId = msg.messageId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("@").append(hashCode());
        builder.append("[");
        builder.append(this.messageId);
        // Errors are appended only when the response is not a success. A success reads like
        // "SimpleResponseMessage@<hash>[CHANGE_ARCHIVE_PASSWORD]", and a failure adds ",
        // errors=..." before the closing bracket.
        if (! this.isSuccess()) {
            builder.append(", errors=").append(getErrors());
        }
        builder.append("]");
        return builder.toString();
    }
}
