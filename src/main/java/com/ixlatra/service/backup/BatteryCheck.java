/*
 * Battery check that plugs this service into AbstractBatteryCheck: it supplies the native helper,
 * the minimum battery percent from config and the schedule's current blocked flag, and writes
 * changes back through the schedule's setter, which reruns the schedule check when the flag flips.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.CPService;
import com.renrilin.os.ICPNative;
import com.renrilin.watcher.ISystemCheck;

@Deprecated
public class BatteryCheck extends AbstractBatteryCheck implements ISystemCheck {
    private final CPService app;

    @Override
    public boolean performCheck() {
        // The change test's result is not used; the check always returns true.
        hasBatteryBlockChanged();
        return true;
    }

    public BatteryCheck(CPService app) {
        this.app = app;
    }

    @Override
    public Boolean getCurrentValue() {
        return app.getBackupController().getSchedule().isBatteryBlocked();
    }

    @Override
    protected ICPNative getNativeHelper() {
        return app.getNativeHelper();
    }

    @Override
    protected Integer getMinimumBatteryPercent() {
        return app.getConfig().serviceBackup.minimumBatteryPercent.getValue().intValue();
    }

    @Override
    protected void onBatteryBlockChanged(boolean block) {
        app.getBackupController().getSchedule().setBatteryBlocked(block);
    }
}
