/*
 * One-time upgrade step that writes the configured max heap size into the launch script. It
 * records a flag named after the class's simple name in the model, so isAlreadyApplied reports
 * true afterwards; run returns whether a restart is needed.
 */
package com.renrilin.service.maxheapmemory;

import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.upgrade.IUpgrade;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import javax.inject.Inject;

/**
 * Applies the configured max heap size to the launch script once.
 */
public class UpgradeRetainMemoryMaxHeap implements IUpgrade {

    private static final String NAME = UpgradeRetainMemoryMaxHeap.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(UpgradeRetainMemoryMaxHeap.class, "JOU:: ");

    @Inject
    private IServiceModel model;
    @Inject
    private MaxHeapMemoryUpdateJavaOption maxHeapUpdater;

    @Override
    public boolean isAlreadyApplied() {
        return this.model.getModel().isUpgradeFlag(NAME);
    }

    @Override
    public boolean run() {
        // Any Throwable is logged and gives false. If the update throws, the flag is never added,
        // so the upgrade is not marked applied.
        try {
            // run update job
            final boolean result = this.maxHeapUpdater.updateJavaOption();
            // make sure we don't run again
            this.model.getModel().addUpgradeFlag(NAME);
            this.model.save();
            return result;
        } catch (Throwable e) {
            log.info("Unable to update memory max heap size.", e);
        }
        return false;
    }
}
