package com.renrilin.login;

import com.renrilin.service.ClientCmd;
import com.renrilin.service.NoAuthRequired;
import com.renrilin.service.storage.UniversalStorageService;

import javax.inject.Inject;

/**
 * Adds one to the stored login counter and returns the new value; the authority compares it across
 * logins to detect two devices using the same guid.
 */
@NoAuthRequired
public class DuplicateGuidCounterIncrementAndGetCmd extends ClientCmd<Long> {

    private static final String DUPLICATE_GUID_COUNTER = "duplicateGuidDetectionCounter";

    private static final Object LOCK = new Object();

    @Inject
    private UniversalStorageService storage;

    @Override
    public Long exec() {
        synchronized (LOCK) {
            long next = storage.getPropertyLong(DUPLICATE_GUID_COUNTER).orElse(0L) + 1;
            storage.setPropertyLong(DUPLICATE_GUID_COUNTER, next);
            return next;
        }
    }
}
