// Stand-in for the vendor's typed-id library, written from its callers: a typed wrapper of a long id.
package com.renrilin.keys;

import com.google.gson.annotations.JsonAdapter;

import java.util.Optional;

@JsonAdapter(AbstractGuid.GsonAdapter.class)
public final class DestinationGuid extends AbstractGuid {

    private static final long serialVersionUID = 1L;

    private DestinationGuid(long value) {
        super(value);
    }

    public static DestinationGuid of(long value) {
        return new DestinationGuid(value);
    }

    public static Optional<DestinationGuid> ofNullable(Long value) {
        return Optional.ofNullable(value).map(DestinationGuid::of);
    }
}
