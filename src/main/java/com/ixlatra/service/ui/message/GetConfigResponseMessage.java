/*
 * Response message whose JSON form, built by RestJsonBuilder, leaves out the errors field.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;

public class GetConfigResponseMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage, IHttpMessage, IHttpNoAuthLegacyMessage {

    private static final long serialVersionUID = 8383454285159579787L;

    public GetConfigResponseMessage() {
    }

    @Override
    public long getRemoteId() {
    	return serialVersionUID;
    }

    @Override
    public String toJson() {
        // A new builder is made per call, and the errors field, which this class does not declare,
        // is excluded from the output.
        return new RestJsonBuilder().excludeFields("errors").create().toJson(this);
    }
}
