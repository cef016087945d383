package com.renrilin.backup;

import com.renrilin.archive.key.IArchiveKey;

import java.io.Serializable;

/** The stored form of a plain data key. */
public class DataKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IArchiveKey key;

    private DataKey(IArchiveKey key) {
        this.key = key;
    }

    public static DataKey fromArchiveKey(IArchiveKey key) {
        return key == null ? null : new DataKey(key);
    }

    public static IArchiveKey toArchiveKey(DataKey stored) {
        return stored == null ? null : stored.key;
    }
}
