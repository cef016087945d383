package com.renrilin.bandwidth;

import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Listens to changes made to the bandwidth settings parameters. The rate
 * reflects the user presence on the computer. The rate when the user is active
 * is defined by the lowBandwidthRate config variable, while the rate when the
 * user is idle (away) is defined by the highBandwidthRate config variable.
 * 
 */
public class BandwidthRateLimit extends AbstractBandwidthRateLimit {

    private static final Logger log = LoggerFactory.getLogger(BandwidthRateLimit.class,
            BandwidthDatarateServiceManager.LOG_PREFIX + " LanWan:: ");

    /**
     * Kept in a field so stop() removes the same listener instance that start() added.
     */
    private final IListener listener = new Listener(this);

    /**
     * @param app
     */
    public BandwidthRateLimit(CPService app) {
        super(app);
    }

    /**
     * Registers the event lister
     * {@link #handleEvent(ServiceBackupConfig.Events.BandwidthRateModifiedEvent)}
     * to the serviceSettings bandwidth rate variables highBandwidthRate and
     * lowBandwidthRate.
     */
    @Override
    public void start() {
        ServiceConfig config = app.getConfig();
        config.serviceBackup.highBandwidthRate.addListener(listener,
                ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);
        config.serviceBackup.lowBandwidthRate.addListener(listener,
                ServiceBackupConfig.Events.BandwidthRateModifiedEvent.class);
    }

    /**
     * Removes the event listeners from the {@link ServiceConfig}
     */
    @Override
    public void stop() {
        ServiceConfig config = app.getConfig();
        config.serviceBackup.highBandwidthRate.removeListener(listener);
        config.serviceBackup.lowBandwidthRate.removeListener(listener);
    }

    @Override
    public boolean isActive() {
        // Always active, so the manager falls back to this limit whenever the site and schedule
        // limits are inactive.
        return true;
    }

    /**
     * Returns the rate derived from the high bandwidth rate config value.
     * 
     * @return the bandwidth rate when the user is away
     */
    @Override
    public long getUserAwayBandwidth() {
        return getBandwidth(false);
    }

    /**
     * Returns the rate derived from the low bandwidth rate config value.
     * 
     * @return the bandwidth rate when the user is present
     */
    @Override
    public long getUserPresentBandwidth() {
        return getBandwidth(true);
    }

    /**
     * Logs the computed rate and the serviceSettings config bandwidth
     * variables. User presence is determined by the value of userIsPresent.
     * The return value is the bytes/sec rate.
     * 
     * @param userIsPresent
     * @return bytes/sec rate
     */
    private long getBandwidth(boolean userIsPresent) {
        Float rateKbps = getBandwidthRateFromConfig(userIsPresent);
        BandwidthRate rate = calculateUserActiveRate(rateKbps);
        String userPresentString = userIsPresent ? "User present" : "User away";
        log.debug("{}, {}", rate, userPresentString);

        ServiceBackupConfig sb = app.getConfig().serviceBackup;
        log.debug("away={}, present={}", sb.highBandwidthRate.getValue(), sb.lowBandwidthRate.getValue());
        return rate.asBytesPerSecond();
    }

    /**
     * User present reads lowBandwidthRate, user away reads highBandwidthRate. Both are taken as
     * kilobytes per second.
     */
    private Float getBandwidthRateFromConfig(boolean userIsPresent) {
        ServiceBackupConfig sb = app.getConfig().serviceBackup;
        Float rateKbps;
        if (userIsPresent) {
            rateKbps = sb.lowBandwidthRate.getValue();
        } else {
            rateKbps = sb.highBandwidthRate.getValue();
        }
        return rateKbps;
    }

    /**
     * The event handler when either lowBandwidthRate or highBandwidthRate in
     * the serviceSettings config file are changed. This rate is not scheduled
     * dependent, it is based on the user activity. If the user is idle,
     * highBandwidthRate is used. If the user is active, lowBandwidthRate is
     * used. Called when either lowBandwidthRate or highBandwidthRate are
     * changed.
     * 
     * @param event
     */
    public void handleEvent(final ServiceBackupConfig.Events.BandwidthRateModifiedEvent event) {
        log.debug("Bandwidth rate config changed.");

        // Nothing is cached here. Each getUserAwayBandwidth/getUserPresentBandwidth call reads the
        // config again, so the change only triggers the backup controller's idle check.
        app.getBackupController().idleCheck();
    }

    /**
     * Transforms a bandwidth rate from Kb to bytes and returns the
     * corresponding {@link BandwidthRate}
     * 
     * @param userActiveRateInKiloBytes
     * @return bandwidth rate in bytes
     */
    @SuppressWarnings("boxing")
    private BandwidthRate calculateUserActiveRate(float userActiveRateInKiloBytes) {
        BackupController backupController = app.getBackupController();
        // Config is in kilobytes per second, transfer is in bytes, so 50.0 becomes 51200. The cast
        // drops fractions: 0.5 becomes 512 and 0.0001 becomes 0.
        int lowRateInBytes = (int) (userActiveRateInKiloBytes * 1024); // Users
                                                                       // config
                                                                       // in
                                                                       // kb,
                                                                       // transfer
                                                                       // in
                                                                       // bytes
        /*
         * If the low bandwidth level is set to negative then we want to create
         * a smart bandwidth algorithm which takes the results bandwidth into
         * account when a backup is transferring bits.
         */
        if (lowRateInBytes < 0) {
            int minRate = 16 * 1024; // 16kb, 16384 bytes

            double avg = backupController.getAverageSendRate();
            // A negative setting switches to a quarter of the average send rate, floored at 16384
            // bytes/s. An average of 100000 gives 25000; an average of 40000 gives 10000, which is
            // raised to 16384.
            lowRateInBytes = Math.max((int) (avg * 0.25), minRate);
        }

        return BandwidthRate.inBytesPerSecond(lowRateInBytes);
    }

    @Override
    BandwidthDatarateServiceManager.ServiceType getType() {
        return BandwidthDatarateServiceManager.ServiceType.LAN_WAN;
    }
    
}
