package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.TokenMessage;

/**
 * The short status answer for the tray: authorized, upgrading and the app name, as tokens in that order.
 */
public class StatusTrayMessage extends TokenMessage implements IServiceMessage, ITrayMessage {

    private static final long serialVersionUID = -6032480473960815527L;

    public StatusTrayMessage() {
    }

    public StatusTrayMessage(boolean authorized, boolean upgrading, String appName) {
        super(new Object[] { Boolean.valueOf(authorized), Boolean.valueOf(upgrading), appName });
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
