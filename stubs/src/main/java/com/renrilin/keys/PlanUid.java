// Stand-in for the vendor's typed-id library, written from its callers: a typed wrapper of a long id.
package com.renrilin.keys;

import com.google.gson.annotations.JsonAdapter;

import java.util.Optional;

@JsonAdapter(AbstractGuid.GsonAdapter.class)
public final class PlanUid extends AbstractGuid {

    private static final long serialVersionUID = 1L;

    private PlanUid(long value) {
        super(value);
    }

    public static PlanUid of(long value) {
        return new PlanUid(value);
    }

    public static Optional<PlanUid> ofNullable(Long value) {
        return Optional.ofNullable(value).map(PlanUid::of);
    }
}
