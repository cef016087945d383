/*
 * Abstract base for backup events that carry a source id, a target id and an isTarget flag.
 * fromObject copies all three from another instance, and toJson serializes the whole object
 * through RestJsonBuilder.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.SerializerMessage;

public abstract class BackupMessage extends SerializerMessage implements IServiceMessage, IEvent, IJsonMessage {

    private static final long serialVersionUID = 2272310456986297803L;

    private long sourceId;
    private boolean isTarget;
    private long targetId;

    public BackupMessage() {
    }

    public BackupMessage(long sourceId, long targetId, boolean isTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.isTarget = isTarget;
    }

    public long getTargetId() {
        return targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public boolean isTarget() {
        return isTarget;
    }

    /**
     * Always null; events in this family carry no source object.
     */
    public Object getSource() {
        return null;
    }

    /**
     * Each subclass reports its own simple class name, for example BackupStartedMessage.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void fromObject(Object o) {
        // Copies all three fields; o must be a BackupMessage or the cast throws.
        BackupMessage msg = (BackupMessage) o;
        this.targetId = msg.targetId;
        this.sourceId = msg.sourceId;
        this.isTarget = msg.isTarget;
    }

    @Override
    public String toJson() {
        // Builds a new serializer on every call.
        return new RestJsonBuilder().create().toJson(this);
    }

}
