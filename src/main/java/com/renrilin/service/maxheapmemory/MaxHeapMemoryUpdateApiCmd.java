package com.renrilin.service.maxheapmemory;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.core.CommandException;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.service.ApiClientCmd;

import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Updates the user's configured Xmx value. A value of "clear" removes it; a bare number is taken as megabytes.
 */
public class MaxHeapMemoryUpdateApiCmd extends ApiClientCmd<Optional<String>> {

    private static final String CLEAR = "clear";
    private static final long MINIMUM_MEMORY_IN_MB = 128;

    @Inject
    private IServiceConfig config;
    @Inject
    private JavaOptionUpdater updater;

    private final String value;

    public enum Error {
        INVALID_VALUE
    }

    /**
     * "clear" in any case, null, or blank input all end as null, which removes the setting. " 2048
     * " becomes "2048m"; "768MB" becomes "768m"; "2G" becomes "2g".
     */
    public MaxHeapMemoryUpdateApiCmd(final String value) {
        if (CLEAR.equalsIgnoreCase(value)) {
            this.value = null;
        } else {
            this.value = Optional.ofNullable(value)
                    .map(String::trim)
                    .map(String::toLowerCase)
                    .map(this::appendPostfix)
                    .filter(StringUtils::isNotBlank).orElse(null);
        }
    }

    private String appendPostfix(@NotNull final String value) {
        // All-digit values, and those in "mb", which the JVM refuses, get the "m" suffix, so "512k" is kept as is.
        return value.replaceFirst("^([0-9]+)(mb)?$", "$1m");
    }

    @Override
    public Optional<String> exec() {
        // Validate the size before saving it
        if (this.value != null) {
            // A null value skips validation, since clearing needs none.
            final Optional<Integer> memorySize = this.updater.getMemorySize(this.value);
            if (memorySize.isEmpty()) {
                throw new CommandException(Error.INVALID_VALUE,
                        "Unable to set option, value must be a numbers and may be appended with an 'm' (i.e. 2048m).");
            }
            // Either failed check throws before anything is saved, leaving the config unchanged.
            if (memorySize.get() < MINIMUM_MEMORY_IN_MB) {
                throw new CommandException(Error.INVALID_VALUE,
                        "Unable to set option, value must be a number greater than {}.", MINIMUM_MEMORY_IN_MB);
            }
        }

        this.config.getConfig().javaMemoryHeapMax.setValue(this.value);
        this.config.saveConfig();
        // Returns the normalized value, or empty when the setting was cleared.
        return Optional.ofNullable(this.value);
    }
}
