// Stand-in for the vendor's config library, written from its callers: one value of the service config, with a default, a lock and change listeners.
package com.renrilin.config;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * A config value: the value set, else the default. A locked item (set by the authority) keeps its
 * value; setValue on it is ignored. A change of value sends each listener a new event of the class
 * it was added with (which needs a no-argument constructor). In JSON an item is an object of its
 * value and lock, {"value": ..., "locked": ...}, the form the REST handlers and the UI read; serialized (as in a message's config) it keeps its value, default and lock but not its listeners.
 */
@JsonAdapter(ConfigItem.ValueJsonAdapterFactory.class)
public class ConfigItem<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(ConfigItem.class);

    private final T defaultValue;
    private T value;
    private boolean locked;
    /** Transient, so the list is rebuilt empty on first use after deserialization. */
    private transient List<Registration> listeners;

    private record Registration(IListener listener, Class<? extends IEvent> eventClass) {
    }

    public ConfigItem(final T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public synchronized T getValue() {
        return value != null ? value : defaultValue;
    }

    /** Sets the value (null goes back to the default) unless the item is locked. */
    public void setValue(final T newValue) {
        synchronized (this) {
            if (locked) {
                log.debug("Ignoring change of locked config item from {} to {}", getValue(), newValue);
                return;
            }
            final T old = getValue();
            value = newValue;
            if (Objects.equals(old, getValue())) {
                return;
            }
        }
        fireChanged();
    }

    /** True when a value is set, rather than the default in use. */
    public synchronized boolean hasValue() {
        return value != null;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    public synchronized void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public void addListener(final IListener listener, final Class<? extends IEvent> eventClass) {
        getListeners().add(new Registration(listener, eventClass));
    }

    public void removeListener(final IListener listener) {
        getListeners().removeIf(r -> r.listener() == listener);
    }

    /** Sends the listeners their events, as after a change of value. */
    protected void fireChanged() {
        for (Registration r : getListeners()) {
            try {
                r.listener().handleEvent(r.eventClass().getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                log.warn("Unable to create config event {}", r.eventClass().getName(), e);
            }
        }
    }

    private synchronized List<Registration> getListeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue()) + (locked ? " (locked)" : "");
    }

    /**
     * Writes an item as {"value": ..., "locked": ...} and reads that object into a new item, of the
     * field's class (a subclass needs a no-argument constructor and this annotation of its own).
     */
    public static class ValueJsonAdapterFactory implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked")
        public <X> TypeAdapter<X> create(final Gson gson, final TypeToken<X> type) {
            final Class<? super X> raw = type.getRawType();
            final Type valueType = com.google.common.reflect.TypeToken.of(type.getType())
                    .resolveType(ConfigItem.class.getTypeParameters()[0]).getType();
            final TypeAdapter<Object> valueAdapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(valueType));
            return (TypeAdapter<X>) new TypeAdapter<ConfigItem<Object>>() {
                @Override
                public void write(final JsonWriter out, final ConfigItem<Object> item) throws IOException {
                    out.beginObject();
                    out.name("value");
                    valueAdapter.write(out, item.getValue());
                    out.name("locked").value(item.isLocked());
                    out.endObject();
                }

                @Override
                public ConfigItem<Object> read(final JsonReader in) throws IOException {
                    final ConfigItem<Object> item = newItem(raw);
                    in.beginObject();
                    while (in.hasNext()) {
                        switch (in.nextName()) {
                            case "value" -> item.value = valueAdapter.read(in);
                            case "locked" -> item.locked = in.nextBoolean();
                            default -> in.skipValue();
                        }
                    }
                    in.endObject();
                    return item;
                }
            }.nullSafe();
        }

        @SuppressWarnings("unchecked")
        private static ConfigItem<Object> newItem(final Class<?> raw) {
            if (raw == ConfigItem.class) {
                return new ConfigItem<>(null);
            }
            try {
                return (ConfigItem<Object>) raw.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new JsonParseException("Unable to create config item " + raw.getName(), e);
            }
        }
    }
}
