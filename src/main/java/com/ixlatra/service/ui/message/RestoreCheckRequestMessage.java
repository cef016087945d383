/*
 * Field-less request answered with a RestoreCheckResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(RestoreCheckResponseMessage.class)
public class RestoreCheckRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 9065176161299012517L;

    public RestoreCheckRequestMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Has no fields, so there is nothing to copy.
     */
    @Override
    public void fromObject(Object o) {
    }

}
