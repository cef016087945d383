package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.EmptyMessage;

/**
 * A message with no payload; its JSON is an empty object.
 */
public abstract class JsonEmptyMessage extends EmptyMessage implements IJsonMessage {

    private static final long serialVersionUID = -7770941306917466216L;

    @Override
    public String toJson() {
        return "{}";
    }
}
