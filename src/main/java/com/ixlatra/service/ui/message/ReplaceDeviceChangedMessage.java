/*
 * Event sent when the replace-device state changes, carrying availability, progress, the selected
 * device guid and a screen state string. Its fields are set only by the full constructor.
 */
package com.ixlatra.service.ui.message;

public class ReplaceDeviceChangedMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage,
        IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -8961231204721448436L;
    private boolean available;
    private boolean inProgress;
    /**
     * Boxed, so it may be null when no device is selected.
     */
    private Long deviceSelectedGuid;
    private String screenState;

    public ReplaceDeviceChangedMessage() {
    }

    public ReplaceDeviceChangedMessage(final boolean available, final boolean inProgress, final Long deviceSelectedGuid,
        final String screenState) {
        this.available = available;
        this.inProgress = inProgress;
        this.deviceSelectedGuid = deviceSelectedGuid;
        this.screenState = screenState;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public Long getDeviceSelectedGuid() {
        return deviceSelectedGuid;
    }

    public String getScreenState() {
        return screenState;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Lists all four fields, printing null values as "null".
        return "ReplaceDeviceChangedMessage [available=" + available + ", inProgress=" + inProgress + ", deviceSelectedGuid=" + deviceSelectedGuid
                + ", screenState=" + screenState + "]";
    }
}
