package com.renrilin.service.storage;

import com.renrilin.utils.Pair;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Named byte values kept protected in a storage database. A value that can't be unprotected throws
 * StorageCryptoException.
 */
interface IPropertiesTable {

    Optional<byte[]> get(String key);

    void put(String key, byte[] value);

    void remove(String key);

    boolean isEmpty() throws IOException;

    Collection<String> getKeys();

    void forEach(BiConsumer<String, Optional<byte[]>> action);

    Collection<Pair<String, byte[]>> getProperties();

    /**
     * Replaces all values with the given ones.
     */
    void setProperties(Collection<Pair<String, byte[]>> properties);
}
