package com.ixlatra.service.ui.message;

/**
 * The number of new alerts for the desktop alert indicator.
 */
public class AlertCountMessage extends IntegerMessage implements IServiceMessage, ITrayMessage {

    private static final long serialVersionUID = -2118863207412253160L;

    public AlertCountMessage() {
    }

    public AlertCountMessage(int count) {
        super(count);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
