package com.renrilin.service.maxheapmemory;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Optional;

import javax.inject.Inject;

/**
 * Writes the user's configured Xmx value into the launch script.
 */
class MaxHeapMemoryUpdateJavaOption {

    private static final Logger log = LoggerFactory.getLogger(MaxHeapMemoryUpdateJavaOption.class, "JOU:: ");

    @Inject
    private IServiceConfig serviceConfig;
    @Inject
    private JavaOptionUpdater updater;

    /**
     * Check if the launch script option needs to be updated and if so update it and indicate that the Service needs
     * to restart
     *
     * @return {@code true} if the service needs to restart; {@code false} otherwise
     */
    boolean updateJavaOption() {
        // The config is the source here and the launch script is made to match it, the opposite
        // direction from the startup job.
        final Optional<String> configuredSize = this.getConfiguredMaxMemory();
        final Optional<String> jvmArgsSize = this.getJvmArgsMaxMemory();

        // Strings are compared exactly, so "2048m" against "2048M" or "2g" counts as a change and
        // causes a rewrite and restart. Both empty means nothing to do.
        if (!configuredSize.equals(jvmArgsSize)) {
            log.info("Update launch script from {} TO {}. RESTART.", jvmArgsSize, configuredSize);

            if (configuredSize.isPresent()) {
                this.updater.setOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX, configuredSize.get());
            } else {
                // An empty config removes the option from the script rather than writing a value.
                this.updater.removeOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX);
            }

            log.info("RESTART so the service runs with newly configured max heap size of {}.", configuredSize);
            return true;
        }
        log.debug("SKIP - Do NOT update launch script, already properly configured with {}. No restart.", configuredSize);
        return false;
    }

    private Optional<String> getConfiguredMaxMemory() {
        return Optional.ofNullable(this.serviceConfig.getConfig().javaMemoryHeapMax.getValue());
    }

    private Optional<String> getJvmArgsMaxMemory() {
        return this.updater.getOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX);
    }
}
