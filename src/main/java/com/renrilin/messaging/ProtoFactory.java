package com.renrilin.messaging;

import com.google.protobuf.Message;

/**
 * Wraps protobuf messages for sending. The protocol names its types by role: a type whose name ends in
 * "Request" or "RequestMessage" is a request, one ending in "Response" or "ResponseMessage" a response.
 */
public final class ProtoFactory {

    private ProtoFactory() {
    }

    public static ProtoWrapper wrapMessage(Message message) {
        String name = message.getDescriptorForType().getName();
        if (name.endsWith("Request") || name.endsWith("RequestMessage")) {
            return new RequestProtoWrapper(message);
        }
        if (name.endsWith("Response") || name.endsWith("ResponseMessage")) {
            return new ResponseProtoWrapper(message);
        }
        return new ProtoWrapper(message);
    }

    public static ProtoWrapper wrapDiscardableMessage(Message message) {
        return new ProtoWrapper(message, true);
    }
}
