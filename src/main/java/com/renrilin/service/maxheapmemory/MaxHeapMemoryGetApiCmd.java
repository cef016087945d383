/*
 * Returns the max heap option currently set in the launch script, as read by JavaOptionUpdater,
 * without consulting the saved configuration.
 */
package com.renrilin.service.maxheapmemory;

import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.service.ApiClientCmd;

import java.util.Optional;

import javax.inject.Inject;

public class MaxHeapMemoryGetApiCmd extends ApiClientCmd<Optional<String>> {

    @Inject
    private JavaOptionUpdater updater;

    @Override
    public Optional<String> exec() {
        return this.updater.getOption(JavaOptionUpdater.Option.MEMORY_HEAP_MAX);
    }
}
