package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.StringMessage;

/**
 * A message whose payload is one string; its JSON carries its fields.
 */
public abstract class JsonStringMessage extends StringMessage implements IJsonMessage {

    private static final long serialVersionUID = -1254497788330431630L;

    public JsonStringMessage() {
    }

    public JsonStringMessage(String value) {
        super(value);
    }

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }
}
