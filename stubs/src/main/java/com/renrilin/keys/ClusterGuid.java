// Stand-in for the vendor's typed-id library, written from its callers: a typed wrapper of a long id.
package com.renrilin.keys;

import com.google.gson.annotations.JsonAdapter;

import java.util.Optional;

@JsonAdapter(AbstractGuid.GsonAdapter.class)
public final class ClusterGuid extends AbstractGuid {

    private static final long serialVersionUID = 1L;

    private ClusterGuid(long value) {
        super(value);
    }

    public static ClusterGuid of(long value) {
        return new ClusterGuid(value);
    }

    public static Optional<ClusterGuid> ofNullable(Long value) {
        return Optional.ofNullable(value).map(ClusterGuid::of);
    }
}
