/*
 * At service startup, copies the max heap option from the launch script into the saved
 * configuration when the two differ, so an edit made directly to the script wins over the config.
 * If the script has no such option, the configuration is left as it is. The job is skipped when
 * include is called with deauth set to true.
 */
package com.renrilin.service.maxheapmemory;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ServiceStartupJob;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Permit the updating on the startup of a service. Users can modify the launch script in order to update the max heap
 * size.
 */
public class MaxHeapMemoryStartupJob implements ServiceStartupJob {

    private static final Logger log = LoggerFactory.getLogger(MaxHeapMemoryStartupJob.class, "JOU:: ");

    private final IServiceConfig configProvider;
    private final JavaOptionUpdater updater;

    @Inject
    public MaxHeapMemoryStartupJob(final IServiceConfig configProvider, final JavaOptionUpdater updater) {
        super();
        this.configProvider = configProvider;
        this.updater = updater;
    }

    @Override
    public void run() {
        this.updater.getOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX).ifPresent(option -> {
            // Objects.equals handles a null config value, so an unset config with a script value
            // of 2048m is updated.
            if (!Objects.equals(this.configProvider.getConfig().javaMemoryHeapMax.getValue(), option)) {
                log.info("Detected jvm_args max heap value does not match config, updating config.");
                this.configProvider.getConfig().javaMemoryHeapMax.setValue(option);
                this.configProvider.persist();
            }
        });
    }

    @Override
    public boolean include(final boolean deauth) {
        return !deauth;
    }
}
