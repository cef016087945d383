/*
 * An event and message carrying the usage of each target computer. getName and getSource identify
 * the message itself as the event. fromObject takes over another instance's list. toJson drops
 * every field named mountVersionTx.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;

import java.util.List;

/**
 * Carries the usage of each target computer.
 */
public class TargetComputerUsagesMessage extends JsonSerializerMessage implements IServiceMessage, IEvent, IHttpMessage, IWebSocketEventMessage {

    private static final long serialVersionUID = -7690049687665697783L;

    private List<TargetComputerUsage> targetComputerUsage;

    public TargetComputerUsagesMessage() {
        super();
    }

    public TargetComputerUsagesMessage(List<TargetComputerUsage> usages) {
        this.targetComputerUsage = usages;
    }

    public List<TargetComputerUsage> getTargetComputerUsages() {
        return targetComputerUsage;
    }

    @Override
    public String getName() {
        return TargetComputerUsagesMessage.class.getSimpleName();
    }

    @Override
    public Object getSource() {
        return this;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the list reference, not its elements, so both messages share one list afterwards.
        TargetComputerUsagesMessage msg = (TargetComputerUsagesMessage) o;
        this.targetComputerUsage = msg.targetComputerUsage;
    }

    @Override
    public String toJson() {
        return new RestJsonBuilder().excludeFields("mountVersionTx").create().toJson(this);
    }
}
