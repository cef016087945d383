/*
 * Asks the tray to show a popup and sends the Popup constant's ordinal as a decimal string, so
 * reordering the constants changes the value on the wire.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

public class TrayPopupMessage extends StringMessage implements ITrayMessage {
    private static final long serialVersionUID = -3519783408294551006L;

    public enum Popup {
        STILL_RUNNING;
    }

    public TrayPopupMessage(Popup popup) {
        super(new Integer(popup.ordinal()).toString());
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
