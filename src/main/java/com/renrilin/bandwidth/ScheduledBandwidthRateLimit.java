/*
 * Limits bandwidth according to a peak/off-peak schedule held in three general settings, picking a
 * rate by whether it is now peak time and whether the user is present. start registers for
 * settings events and applies the current enabled, schedule and rate values; handleSettingsEvent
 * reapplies whichever of them changed and then asks the backup controller for an idle check. While
 * enabled, the object is added to SystemWatcher, and performCheck, for which getDelay gives one
 * minute, runs an idle check whenever the peak state differs from the last one seen. setActive and
 * performCheck share previousPeakValue.
 */
package com.renrilin.bandwidth;

import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.setting.StringSetting;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;
import com.lorbetec.service.settings.SettingValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ScheduledBandwidthRateLimit extends AbstractBandwidthRateLimit implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(ScheduledBandwidthRateLimit.class, "DTR::  Schedule:: ");

    @VisibleForTesting
    static final BooleanSetting DEVICE_NETWORK_UTILIZATION_SCHEDULE_ENABLED =
            new BooleanSetting("device_network_utilization_schedule_enabled");
    @VisibleForTesting
    static final StringSetting DEVICE_NETWORK_UTILIZATION_SCHEDULE = new StringSetting("device_network_utilization_schedule");
    @VisibleForTesting
    static final StringSetting DEVICE_NETWORK_UTILIZATION_SCHEDULE_RATE =
            new StringSetting("device_network_utilization_schedule_rate");
    private static final long SCHEDULED_BANDWIDTH_SYSTEM_CHECK_DELAY_MINUTES = 1;

    /**
     * Starts false and changes only through setActive, which also adds or removes the system
     * check.
     */
    private boolean isActive = false;

    /**
     * Last peak state seen; seeded on activation so the first check compares against the state at
     * enable time rather than an arbitrary default.
     */
    private boolean previousPeakValue;

    @VisibleForTesting
    BandwidthRateScheduleSetting bandwidthRateSchedule = new BandwidthRateScheduleSetting();

    @VisibleForTesting
    BandwidthRatesSetting scheduledBandwidthRates = new BandwidthRatesSetting();

    public ScheduledBandwidthRateLimit(final CPService app) {
        super(app);
    }

    @Override
    public void start() {
        // Registering first means later setting changes reach handleSettingsEvent, while the
        // values already stored are read directly below.
        app.getEventBus().register(this);

        // Pull the current settings from the settings manager and apply them.
        setEnableSetting(app.getSettingsManager().getGeneralSetting(DEVICE_NETWORK_UTILIZATION_SCHEDULE_ENABLED));
        // Enable is applied before this line, so setActive seeds previousPeakValue from the
        // schedule as it stood before loading; if the loaded schedule gives a different peak
        // state, the next performCheck sees a change and runs an idle check.
        setScheduleSetting(app.getSettingsManager().getGeneralSetting(DEVICE_NETWORK_UTILIZATION_SCHEDULE));
        setRateSetting(app.getSettingsManager().getGeneralSetting(DEVICE_NETWORK_UTILIZATION_SCHEDULE_RATE));

        log.debug("Started");
    }

    @Override
    public void stop() {
        app.getEventBus().unregister(this);
        log.debug("Stopped");
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    /**
     * Updates the status of active by the given boolean and manages any previously registered system checks.
     * 
     * @param active
     *            the status to which we are setting the isActive flag
     */
    @VisibleForTesting
    void setActive(final boolean active) {
        isActive = active;
        if (isActive) {
            // Re-enabling reseeds the value, so a peak change that happened while disabled does
            // not trigger an idle check.
            previousPeakValue = bandwidthRateSchedule.isPeak();
            SystemWatcher.addSystemCheck(this);
            log.debug("Activated");
        }
        else {
            SystemWatcher.removeSystemCheck(this);
            log.debug("Deactivated");
        }
    }

    @Override
    public long getUserAwayBandwidth() {
        return getBandwidth(false);
    }

    @Override
    public long getUserPresentBandwidth() {
        return getBandwidth(true);

    }

    /**
     * Both public getters share this path. For example, at peak with the user away it looks up the
     * rate for (peak=true, present=false) and converts it to bytes per second.
     */
    private long getBandwidth(final boolean userIsPresent) {
        final boolean peak = bandwidthRateSchedule.isPeak();

        final BandwidthRate rate = scheduledBandwidthRates.getBandwidthRate(peak, userIsPresent);

        final String userPresentString = userIsPresent ? "User present" : "User away";
        final String peakOffPeak = peak ? "Peak" : "OffPeak";
        log.debug("{}, {}, {}", rate, userPresentString, peakOffPeak);
        log.debug("Schedule={}", bandwidthRateSchedule);
        log.debug("Rates={}", scheduledBandwidthRates);

        return rate.asBytesPerSecond();
    }

    @Override
    public long getDelay() {
        // One minute becomes 60000 milliseconds.
        return TimeUnit.MINUTES.toMillis(SCHEDULED_BANDWIDTH_SYSTEM_CHECK_DELAY_MINUTES);
    }

    @Override
    public synchronized boolean performCheck() {
        log.debug("Performing scheduled bandwidth rate limiting peak hour check");

        try {
            final boolean currentPeakValue = bandwidthRateSchedule.isPeak();

            // For example, if the previous check saw off-peak and now it is peak, the change is
            // logged, true is stored, and an idle check runs; a later check that still sees peak
            // does nothing.
            if (currentPeakValue != previousPeakValue) {
                log.info("Peak hour change detected performing idle check. currentPeakValue={}, previousPeakValue={}",
            		            	currentPeakValue, previousPeakValue);
                // Stored before the idle check, so if idleCheck throws, the same transition is not
                // reported again next time.
                previousPeakValue = currentPeakValue;

                app.getBackupController().idleCheck();
            }
        }
        catch (Exception e) {
            log.warnWithNewlines("Caught unexpected exception checking current time against peak hour schedule. Reason: {}\n",
                    e.getMessage(), e);
        }

        return true;
    }

    @Subscribe
    public void handleSettingsEvent(final SettingsUpdateNotification event) {
        try {
            // Each of the three keys is checked on its own; null means that key was not part of
            // this update.
            SettingValue updated = event.getUpdatedGeneralSettingForKey(DEVICE_NETWORK_UTILIZATION_SCHEDULE_ENABLED);
            if (updated != null) {
                log.debug("Enabled setting updated.");
                // A null result from the conversion leaves the active state unchanged;
                // setEnableSetting only logs it.
                setEnableSetting(DEVICE_NETWORK_UTILIZATION_SCHEDULE_ENABLED.getValue(updated.getValue()));
            }

            updated = event.getUpdatedGeneralSettingForKey(DEVICE_NETWORK_UTILIZATION_SCHEDULE);
            if (updated != null) {
                log.debug("Schedule setting updated.");
                setScheduleSetting(updated.getValue());
            }

            updated = event.getUpdatedGeneralSettingForKey(DEVICE_NETWORK_UTILIZATION_SCHEDULE_RATE);
            if (updated != null) {
                log.debug("Schedule rate setting updated.");
                setRateSetting(updated.getValue());
            }

            // Runs on every settings notification, even when none of these three keys changed.
            app.getBackupController().idleCheck();
        }
        catch (Exception e) {
            // An exception here skips any later steps, including the remaining keys and the idle
            // check.
            log.warn("Failed to handle settings event={}", event, e);
        }
    }

    /**
     * Set the value of the schedule enabled setting.
     * 
     * @param setting
     *            the stored Boolean value
     */
    private void setEnableSetting(final Boolean setting) {
        if (setting != null) {
            setActive(setting);
        }
        else {
            log.debug("Enable setting not valid, unable to enable or disable scheduled bandwidth rate limit. setting={}",
                        setting);
        }
    }

    /**
     * Set the value of the peak (schedule) bandwidth setting.
     * 
     * @param setting
     *            the stored String value
     */
    private void setScheduleSetting(final String setting) {

        // A blank or null value keeps the current schedule instead of clearing it.
        if (StringUtils.isBlank(setting)) {
            return;
        }

        try {
            bandwidthRateSchedule.setBandwidthRateSchedule(setting);
        } catch (Exception e) {
            log.warn("Failed to update bandwidth rate limiting schedule, reason: {}", e.toString());
            log.debug("", e);
        }
    }

    /**
     * Set the value of the Rate setting.
     * 
     * @param setting
     *            the stored String value
     */
    private void setRateSetting(final String setting) {

        // As with the schedule, a blank value keeps the current rates, and errors are only logged.
        if (StringUtils.isNotBlank(setting)) {
            try {
                scheduledBandwidthRates.setBandwidthRates(setting);
            } catch (Exception e) {
                log.warn("Failed to update bandwidth rates, reason: {}", e.toString());
                log.debug("", e);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("isActive=%s, bandwidthRateSchedule=%s, scheduledBandwidthRates=[%s]",
                    isActive, bandwidthRateSchedule, scheduledBandwidthRates);
    }

    @Override
    BandwidthDatarateServiceManager.ServiceType getType() {
        return BandwidthDatarateServiceManager.ServiceType.SCHEDULE;
    }
}
