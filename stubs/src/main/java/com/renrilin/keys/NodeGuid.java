// Stand-in for the vendor's typed-id library, written from its callers: a typed wrapper of a long id.
package com.renrilin.keys;

import com.google.gson.annotations.JsonAdapter;

import java.util.Optional;

@JsonAdapter(AbstractGuid.GsonAdapter.class)
public final class NodeGuid extends AbstractGuid {

    private static final long serialVersionUID = 1L;

    private NodeGuid(long value) {
        super(value);
    }

    public static NodeGuid of(long value) {
        return new NodeGuid(value);
    }

    public static Optional<NodeGuid> ofNullable(Long value) {
        return Optional.ofNullable(value).map(NodeGuid::of);
    }
}
