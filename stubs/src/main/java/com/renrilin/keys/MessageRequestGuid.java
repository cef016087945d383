// Stand-in for the vendor's typed-id library, written from its callers: a typed wrapper of a long id.
package com.renrilin.keys;

import com.google.gson.annotations.JsonAdapter;

import java.util.Optional;

@JsonAdapter(AbstractGuid.GsonAdapter.class)
public final class MessageRequestGuid extends AbstractGuid {

    private static final long serialVersionUID = 1L;

    private MessageRequestGuid(long value) {
        super(value);
    }

    public static MessageRequestGuid of(long value) {
        return new MessageRequestGuid(value);
    }

    public static Optional<MessageRequestGuid> ofNullable(Long value) {
        return Optional.ofNullable(value).map(MessageRequestGuid::of);
    }
}
