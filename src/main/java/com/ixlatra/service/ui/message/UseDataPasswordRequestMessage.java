/*
 * Request that carries a data password from the UI. Its response type is
 * UseDataPasswordResponseMessage, and fromObject copies the password from another instance.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(UseDataPasswordResponseMessage.class)
public class UseDataPasswordRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = -133558516437858474L;

    private String dataPassword;

    /**
     * Leaves dataPassword null until fromObject copies one in.
     */
    public UseDataPasswordRequestMessage() {
        super();
    }

    public UseDataPasswordRequestMessage(final String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    @Override
    public void fromObject(Object obj) {
        // An argument of another message type throws ClassCastException.
        final UseDataPasswordRequestMessage msg = (UseDataPasswordRequestMessage) obj;
        this.dataPassword = msg.dataPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return (super.toString()+"****"); // Use default protection to prevent
                                          // leaking sensitive info
    }
}
