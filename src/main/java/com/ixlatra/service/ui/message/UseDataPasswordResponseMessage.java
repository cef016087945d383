/*
 * Empty response to a UseDataPasswordRequestMessage, identified remotely by its serial version id.
 */
package com.ixlatra.service.ui.message;

public class UseDataPasswordResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
	private static final long serialVersionUID = 1047613521593394157L;

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
