/*
 * Empty request for the history log, answered by GetHistoryLogResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.message.EmptyMessage;

@ResponseType(GetHistoryLogResponseMessage.class)
public class GetHistoryLogMessage extends EmptyMessage implements IServiceMessage, IHttpMessage  {

    private static final long serialVersionUID = -2236580086698042555L;

    @Override
    public long getRemoteId() {
    	return serialVersionUID;
    }

    @Override
    public String toJson() {
        // No JSON text is produced for this message.
        return null;
    }
}
