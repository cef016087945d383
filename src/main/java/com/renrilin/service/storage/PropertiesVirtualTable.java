package com.renrilin.service.storage;

import com.renrilin.archive.IDBIterator;
import com.renrilin.crypto.IProtectData;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.utils.Pair;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Properties under one key prefix of a storage database: the key is the prefix and the name in
 * UTF-8, the value is protected by the data protector.
 */
class PropertiesVirtualTable implements IPropertiesTable {

    private final IKeyValueStore db;
    private final byte prefix;
    private final IProtectData dataProtector;

    PropertiesVirtualTable(IKeyValueStore db, byte prefix, IProtectData dataProtector) {
        this.db = db;
        this.prefix = prefix;
        this.dataProtector = dataProtector;
    }

    private byte[] dbKey(String key) {
        byte[] name = key.getBytes(StandardCharsets.UTF_8);
        byte[] dbKey = new byte[name.length + 1];
        dbKey[0] = prefix;
        System.arraycopy(name, 0, dbKey, 1, name.length);
        return dbKey;
    }

    private byte[] unprotect(String key, byte[] value) {
        try {
            return dataProtector.unprotect(value);
        } catch (StorageCryptoException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new StorageCryptoException("Unable to unprotect the value of " + key, e);
        }
    }

    @Override
    public Optional<byte[]> get(String key) {
        try {
            byte[] value = db.get(dbKey(key));
            return value == null ? Optional.empty() : Optional.of(unprotect(key, value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void put(String key, byte[] value) {
        try {
            db.put(dbKey(key), dataProtector.protect(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void remove(String key) {
        try {
            db.delete(dbKey(key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isEmpty() throws IOException {
        try (IDBIterator it = db.iterator()) {
            it.seek(new byte[] { prefix });
            return !(it.valid() && it.key()[0] == prefix);
        }
    }

    /**
     * The stored names and their still protected values, in key order.
     */
    private List<Pair<String, byte[]>> entries() {
        List<Pair<String, byte[]>> entries = new ArrayList<>();
        try (IDBIterator it = db.iterator()) {
            it.seek(new byte[] { prefix });
            while (it.valid()) {
                byte[] key = it.key();
                if (key[0] != prefix) {
                    break;
                }
                entries.add(Pair.of(new String(Arrays.copyOfRange(key, 1, key.length), StandardCharsets.UTF_8), it.value()));
                it.next();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }

    @Override
    public Collection<String> getKeys() {
        return entries().stream().map(Pair::getOne).toList();
    }

    @Override
    public void forEach(BiConsumer<String, Optional<byte[]>> action) {
        for (Pair<String, byte[]> entry : entries()) {
            action.accept(entry.getOne(), Optional.of(unprotect(entry.getOne(), entry.getTwo())));
        }
    }

    @Override
    public Collection<Pair<String, byte[]>> getProperties() {
        List<Pair<String, byte[]>> properties = new ArrayList<>();
        forEach((key, value) -> properties.add(Pair.of(key, value.get())));
        return properties;
    }

    @Override
    public void setProperties(Collection<Pair<String, byte[]>> properties) {
        for (String key : getKeys()) {
            remove(key);
        }
        for (Pair<String, byte[]> property : properties) {
            put(property.getOne(), property.getTwo());
        }
    }
}
