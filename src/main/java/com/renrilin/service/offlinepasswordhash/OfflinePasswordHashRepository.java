/*
 * Thin wrapper that reads, writes and deletes one string property, stored under a fixed key, in
 * the universal storage service.
 */
package com.renrilin.service.offlinepasswordhash;

import com.renrilin.service.storage.UniversalStorageService;

import java.util.Optional;

import javax.inject.Inject;

public class OfflinePasswordHashRepository {
    private final UniversalStorageService storage;

    @Inject
    public OfflinePasswordHashRepository(final UniversalStorageService storage) {
        this.storage = storage;
    }

    public Optional<String> get() {
        // The result comes straight from storage, so callers must handle the empty case.
        return storage.getPropertyString(OFFLINE_PASSWORD_HASH);
    }

    public void set(final String offlinePasswordHash) {
        storage.setPropertyString(OFFLINE_PASSWORD_HASH, offlinePasswordHash);
    }

    public void remove() {
        storage.removeProperty(OFFLINE_PASSWORD_HASH);
    }

    /**
     * All three methods share this key, so renaming it would orphan values already stored.
     */
    private static final String OFFLINE_PASSWORD_HASH = "offlinePasswordHash";
}
