// Stand-in for the vendor's typed-id library, written from its callers: a typed wrapper of a long id.
package com.renrilin.keys;

import com.google.gson.annotations.JsonAdapter;

import java.util.Optional;

@JsonAdapter(AbstractGuid.GsonAdapter.class)
public final class ComputerGuid extends AbstractGuid {

    private static final long serialVersionUID = 1L;

    private ComputerGuid(long value) {
        super(value);
    }

    public static ComputerGuid of(long value) {
        return new ComputerGuid(value);
    }

    public static Optional<ComputerGuid> ofNullable(Long value) {
        return Optional.ofNullable(value).map(ComputerGuid::of);
    }
}
