/*
 * Holds the state of replacing a device: whether it is available and in progress, the selected
 * device guid, the original server address, a screen state string and a replacing flag. reset
 * clears availability, progress, selection and screen state. It leaves the original server
 * address, the adoption completed time and the replacing flag unchanged. log prints only the four
 * fields that reset clears.
 */
package com.ixlatra.service.model;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Date;

public class ReplaceDeviceModel extends Model {
    private static final long serialVersionUID = 5819589847782493056L;
    private static final Logger log = LoggerFactory.getLogger(ReplaceDeviceModel.class);

    private boolean available;
    private boolean inProgress;
    /**
     * Null when no device is selected; reset returns it to null.
     */
    private Long deviceSelectedGuid;
    private String originalServerAddress;
    private boolean readyToSendAdoptionCompletedForensicsEvent = false;
    private Date adoptionCompletedTime;
    private String screenState;
    /**
     * Transient, so Java serialization skips it and a deserialized model reads false here.
     */
    private transient boolean replacingDevice;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public Long getDeviceSelectedGuid() {
        return deviceSelectedGuid;
    }

    public void setDeviceSelectedGuid(Long deviceSelectedGuid) {
        this.deviceSelectedGuid = deviceSelectedGuid;
    }

    public String getScreenState() {
        return screenState;
    }

    public void setScreenState(String screenState) {
        this.screenState = screenState;
    }

    public void setOriginalServerAddress(String originalServerAddress) {
        this.originalServerAddress = originalServerAddress;
    }

    public String getOriginalServerAddress() {
        return originalServerAddress;
    }

    /**
     * The replacing flag, original server address and adoption time are not touched, so they
     * outlive a reset.
     */
    public void reset() {
        available = false;
        inProgress = false;
        deviceSelectedGuid = null;
        screenState = null;
    }

    public void log() {
        log.info("available={}", available);
        log.info("inProgress={}", inProgress);
        log.info("deviceSelectedGuid={}", deviceSelectedGuid);
        log.info("screenState={}", screenState);
    }

    public boolean isReplacingDevice() {
        return replacingDevice;
    }

    public void setReplacingDevice(boolean replacingDevice) {
        this.replacingDevice = replacingDevice;
    }

    public Date getAdoptionCompletedTime() {
        return adoptionCompletedTime;
    }
}
