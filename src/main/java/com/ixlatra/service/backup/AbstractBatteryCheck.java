/*
 * Base for battery checks that decide whether backup should be blocked while the machine runs on
 * battery below a configured percentage. isBatteryBlocked works out the block from the native
 * helper. hasBatteryBlockChanged compares that result with the subclass's stored value and calls
 * onBatteryBlockChanged only when the two differ.
 */
package com.ixlatra.service.backup;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;

public abstract class AbstractBatteryCheck {
    private static final Logger log = LoggerFactory.getLogger(BatteryCheck.class);

    /**
     * Delay in milliseconds (10 seconds), returned by getDelay.
     */
    protected static final long DELAY = 10000;

    protected abstract ICPNative getNativeHelper();
    protected abstract Integer getMinimumBatteryPercent();

    public abstract Boolean getCurrentValue();

    protected abstract void onBatteryBlockChanged(boolean blocked);

    public boolean isBatteryBlocked() {
        final Integer minimum = getMinimumBatteryPercent();
        final ICPNative nativeHelper = getNativeHelper();

        boolean block = false;

        // A null or zero minimum turns the check off. On battery, the comparison includes the
        // minimum: with a minimum of 20, a charge of 20 blocks and a charge of 21 does not.
        if (minimum != null && minimum != 0) {
            final boolean onBattery = nativeHelper.isRunningOnBattery();
            if (onBattery) {
                final int batteryCharge = nativeHelper.getBatteryCharge();
                block = batteryCharge <= minimum;
                log.debug("BatteryCheck: onBattery={}, batteryCharge={}, minimum={}", onBattery, batteryCharge, minimum);
            } else {
                log.trace("BatteryCheck: not running on battery. Continue backup.");
            }
        } else {
            log.trace("BatteryCheck: no minimum battery percent configured. Continue backup.");
        }
        return block;
    }

    public boolean hasBatteryBlockChanged() {
        final boolean block = isBatteryBlocked();
        // getCurrentValue is unboxed here, so it must not return null.
        final boolean currentlyBlocked = getCurrentValue();

        if (currentlyBlocked != block) {
            log.info("BatteryCheck: CHANGED. isBlocked={}, wasBlocked={}", block, currentlyBlocked);
            onBatteryBlockChanged(block);
            return true;
        } else {
            log.trace("BatteryCheck: no change. blocked={}", block);
        }
        return false;
    }

    public long getDelay() {
        return DELAY;
    }

}
