/*
 * Adapts the shared battery check to the V3 check scheduling contract. The base class supplies the
 * battery logic through hasBatteryBlockChanged. This class feeds it the minimum battery percentage
 * from the V3 settings and the native helper, and getDelay is inherited from the base class
 * because none is declared here. When the block state is reported changed, the new state is cached
 * and a BatteryBlockV3ChangedEvent is posted on the system event bus rather than the engine bus.
 */
package com.renrilin.engine.v3.systemcheck;

import com.ixlatra.service.backup.AbstractBatteryCheck;
import com.ixlatra.service.event.IServiceEvent;
import com.renrilin.engine.v3.event.internal.BatteryBlockV3ChangedEvent;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatteryCheckV3 extends AbstractBatteryCheck implements ICheckable<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(BatteryCheckV3.class);
    private final V3EngineSettingsService settingService;
    private final ICPNative nativeHelper;
    private final AgentEventBus<IServiceEvent> systemEventBus;
    private final AtomicBoolean currentlyBlocked;


    public BatteryCheckV3(V3EngineSettingsService settingService, ICPNative nativeHelper,
        AgentEventBus<IServiceEvent> systemEventBus) {
        this.settingService = settingService;
        this.nativeHelper = nativeHelper;
        this.systemEventBus = systemEventBus;
        // Starts unblocked, so getCurrentValue reports false until a change is reported.
        this.currentlyBlocked = new AtomicBoolean(false);
    }

    @Override
    protected void onBatteryBlockChanged(boolean blocked) {
        // The state is set before posting, so anything reading isBatteryBlocked on
        // SystemCheckService afterwards sees the new value.
        currentlyBlocked.set(blocked);
        BatteryBlockV3ChangedEvent event = new BatteryBlockV3ChangedEvent(this, blocked);
        systemEventBus.yoloPost(event);
    }

    @Override
    protected Integer getMinimumBatteryPercent() {
        return settingService.getMinimumBatteryPercentage();
    }

    @Override
    protected ICPNative getNativeHelper() {
        return nativeHelper;
    }

    @Override
    public Boolean getCurrentValue() {
        return currentlyBlocked.get();
    }

    @Override
    public void run() {
        // Errors are logged and swallowed. A failed reading then neither ends the fixed-delay
        // schedule nor propagates into the event handler that calls run directly.
        try {
            hasBatteryBlockChanged();
        } catch (Throwable t) {
            log.info("Unable to check battery", t);
        }
    }
}
