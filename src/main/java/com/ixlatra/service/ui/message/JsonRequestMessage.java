package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.RequestMessage;

import java.nio.charset.StandardCharsets;

/**
 * A request message whose payload is its own JSON.
 */
public abstract class JsonRequestMessage extends RequestMessage implements IJsonMessage {

    private static final long serialVersionUID = -2375930867143512087L;

    public JsonRequestMessage() {
    }

    @Override
    public byte[] toBytes() {
        return toJson().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void fromBytes(byte[] bytes) {
        fromObject(new RestJsonBuilder().create().fromJson(new String(bytes, StandardCharsets.UTF_8), getClass()));
    }

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }
}
