package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.Message;

import java.nio.charset.StandardCharsets;

/**
 * A message whose payload is its own JSON.
 */
public abstract class JsonMessage extends Message implements IJsonMessage {

    private static final long serialVersionUID = 3317015846473651262L;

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
