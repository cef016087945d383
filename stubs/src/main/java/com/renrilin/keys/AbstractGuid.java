// Stand-in for the vendor's typed-id library, written from its callers: a typed wrapper of a long id.
package com.renrilin.keys;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AbstractGuid implements Identifier, Comparable<AbstractGuid> {

    private static final long serialVersionUID = 1L;

    private final long value;

    protected AbstractGuid(long value) {
        this.value = value;
    }

    public long asPrimitive() {
        return value;
    }

    @Override
    public String asString() {
        return Long.toString(value);
    }

    @Override
    public int compareTo(AbstractGuid o) {
        return Long.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((AbstractGuid) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return asString();
    }

    /**
     * JSON form of an id: its value as a string, as longs are written under the STRING long policy;
     * a number or a string reads back through the type's static of(long).
     */
    public static final class GsonAdapter implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final Method of;
            try {
                of = type.getRawType().getMethod("of", long.class);
            } catch (NoSuchMethodException e) {
                return null;
            }
            return (TypeAdapter<T>) new TypeAdapter<AbstractGuid>() {
                @Override
                public void write(JsonWriter out, AbstractGuid value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value.asString());
                    }
                }

                @Override
                public AbstractGuid read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    try {
                        return (AbstractGuid) of.invoke(null, in.nextLong());
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IOException(e);
                    }
                }
            };
        }
    }
}
