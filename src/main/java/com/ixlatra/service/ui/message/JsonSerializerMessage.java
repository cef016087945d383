package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.SerializerMessage;

/**
 * A message carried by Java serialization between peers, and as JSON to the UI.
 */
public abstract class JsonSerializerMessage extends SerializerMessage implements IJsonMessage {

    private static final long serialVersionUID = 8805446651530402136L;

    public JsonSerializerMessage() {
    }

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }
}
