/*
 * Event carrying one replacing flag, false by default, which fromObject copies after the inherited
 * state.
 */
package com.ixlatra.service.ui.message;

public class ManifestReplaceMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage, IHttpNoAuthLegacyMessage {

	private static final long serialVersionUID = 1760892991753876201L;

	private boolean replacing;

	/**
	 * @return the replacing
	 */
	public boolean getReplacing() {
		return replacing;
	}
	/**
	 * @param replacing
	 *            the replacing to set
	 */
	public void setReplacing(boolean replacing) {
		this.replacing = replacing;
	}

	@Override
	public long getRemoteId() {
    	return serialVersionUID;
	}

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final ManifestReplaceMessage msg = (ManifestReplaceMessage)o;
        // Copies through the accessors once super.fromObject has copied the inherited state.
        this.setReplacing(msg.getReplacing());
    }
}
