// Stand-in for the vendor's REST client library, written from its callers: requests over the JDK's HttpClient.
package com.renrilin.rest.requester;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

/**
 * Reads and writes the callers' Optional fields as their value: a JSON null is an empty Optional (an absent member
 * leaves the field as the class's no-argument constructor set it).
 */
final class OptionalAdapter implements TypeAdapterFactory {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() != Optional.class) {
            return null;
        }
        final Type valueType = type.getType() instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : Object.class;
        final TypeAdapter<Object> value = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(valueType));
        return (TypeAdapter<T>) new TypeAdapter<Optional>() {
            @Override
            public void write(JsonWriter out, Optional optional) throws IOException {
                if (optional == null || optional.isEmpty()) {
                    out.nullValue();
                } else {
                    value.write(out, optional.get());
                }
            }

            @Override
            public Optional read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return Optional.empty();
                }
                return Optional.ofNullable(value.read(in));
            }
        };
    }
}
