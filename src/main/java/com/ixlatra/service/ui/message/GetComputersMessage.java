/*
 * Request message whose only payload is the includeEvents flag, carried in the inherited string
 * value as "true" or "false" and read back from that value after byte decoding.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

@ResponseType({ UsersMessage.class, ComputersMessage.class, TargetComputerUsagesMessage.class })
public class GetComputersMessage extends JsonStringMessage implements IServiceMessage, IPriorityMessage, ITrayMessage,
IHttpMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = -8113989779647122304L;

    // Defaults to false, which the no-argument constructor keeps.
    private boolean includeEvents = false;

    public GetComputersMessage() {
    }

    public GetComputersMessage(boolean includeEvents) {
        super(new Boolean(includeEvents).toString());
        this.includeEvents = includeEvents;
    }

    /**
     * @return the includeEvents
     */
    public boolean isIncludeEvents() {
        return includeEvents;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        // super.fromBytes must run first so that the restored value, not the previous one, is
        // parsed into the flag.
        includeEvents = new Boolean(this.getValue());
    }

    @Override
    public long getRemoteId() {
    	return serialVersionUID;
    }

}
