/*
 * Deprecated subclass of the messaging library's LogMessage that only supplies its own remote id.
 */
package com.ixlatra.service.ui.message;

@Deprecated
public class LogMessage extends com.renrilin.messaging.ui.message.LogMessage {

    private static final long serialVersionUID = -2802717748697649403L;

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
