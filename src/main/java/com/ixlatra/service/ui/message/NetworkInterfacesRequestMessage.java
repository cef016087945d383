/*
 * Carries a request for the host's network interfaces, answered with a
 * NetworkInterfacesResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(NetworkInterfacesResponseMessage.class)
public class NetworkInterfacesRequestMessage extends JsonRequestMessage implements IHttpMessage, IServiceMessage {

    private static final long serialVersionUID = -3928116541924091469L;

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
