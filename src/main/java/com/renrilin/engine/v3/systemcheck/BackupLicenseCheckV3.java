/*
 * Polls the backup layer for whether the backup license is valid and announces changes on the V3
 * engine event bus. The constructor takes the first reading. Each run re-reads it and swaps it
 * into an atomic flag, and a BackupLicenseV3ChangedEvent is posted only when the value flips.
 * getCurrentValue returns the last stored reading without querying the backup layer.
 */
package com.renrilin.engine.v3.systemcheck;

import com.renrilin.engine.v3.IBackupLayerAdapter;
import com.renrilin.engine.v3.event.internal.BackupLicenseV3ChangedEvent;
import com.renrilin.engine.v3.event.internal.IV3EngineEvent;
import com.renrilin.eventbus.AgentEventBus;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupLicenseCheckV3 implements ICheckable<Boolean> {
    private static final Logger log = LoggerFactory.getLogger(BackupLicenseCheckV3.class);
    private final IBackupLayerAdapter backupLayer;
    private final AgentEventBus<IV3EngineEvent> engineEventBus;
    private final AtomicBoolean isLicenseValid;

    public BackupLicenseCheckV3(IBackupLayerAdapter backupLayer, AgentEventBus<IV3EngineEvent> engineEventBus) {
        this.backupLayer = Objects.requireNonNull(backupLayer);
        this.engineEventBus = Objects.requireNonNull(engineEventBus);
        // Because the flag starts from a live reading, the first run posts nothing unless the
        // license changed after construction.
        this.isLicenseValid = new AtomicBoolean(this.backupLayer.isBackupLicenseValid());
        log.debug("Initial V3 backuplicense status={}", isLicenseValid.get());
    }

    @Override
    public long getDelay() {
        // 15 minutes
        return 1000 * 60 * 15L;
    }

    @Override
    public Boolean getCurrentValue() {
        return isLicenseValid.get();
    }

    @Override
    public void run() {
        try {
            boolean newValue = backupLayer.isBackupLicenseValid();
            // getAndSet stores the new value and returns the previous one in a single step, so
            // each flip is detected exactly once.
            boolean oldValue = isLicenseValid.getAndSet(newValue);
            log.trace("Comparing license status... newValue={} oldValue={}", newValue, oldValue);
            if (newValue != oldValue) {
                log.info("V3 backup isLicenseValid change detected. New value={}, old value={}", newValue, oldValue);
                engineEventBus.yoloPost(new BackupLicenseV3ChangedEvent(newValue));
            }
        } catch (Throwable t) {
            log.info("Unable to check license", t);
        }
    }
}
