// Stand-in for the vendor's typed-id library, written from its callers: a typed wrapper of a long id.
package com.renrilin.keys;

import com.google.gson.annotations.JsonAdapter;

import java.util.Optional;

@JsonAdapter(AbstractGuid.GsonAdapter.class)
public final class BackupSetId extends AbstractGuid {

    private static final long serialVersionUID = 1L;

    public static final BackupSetId DEFAULT_ID = new BackupSetId(1L);

    private BackupSetId(long value) {
        super(value);
    }

    public static BackupSetId of(long value) {
        return new BackupSetId(value);
    }

    public static Optional<BackupSetId> ofNullable(Long value) {
        return Optional.ofNullable(value).map(BackupSetId::of);
    }
}
