// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.config;

import com.google.gson.annotations.JsonAdapter;
import com.renrilin.config.ConfigItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/** The destinations of a backup set by their guid; every change replaces the value, so listeners hear of it. */
@JsonAdapter(ConfigItem.ValueJsonAdapterFactory.class)
public class DestinationConfigMap extends ConfigItem<LinkedHashMap<Long, DestinationConfig>> {

    public DestinationConfigMap() {
        super(new LinkedHashMap<>());
    }

    public List<DestinationConfig> values() {
        return new ArrayList<>(map().values());
    }

    public Set<Long> keySet() {
        return map().keySet();
    }

    public boolean contains(long guid) {
        return map().containsKey(guid);
    }

    public boolean isEmpty() {
        return map().isEmpty();
    }

    public Stream<DestinationConfig> stream() {
        return values().stream();
    }

    /** Adds the destination; true when it was not there before. */
    public synchronized boolean add(DestinationConfig destination) {
        final LinkedHashMap<Long, DestinationConfig> copy = new LinkedHashMap<>(map());
        final boolean added = copy.put(destination.getId(), destination) == null;
        setValue(copy);
        return added;
    }

    public synchronized boolean remove(DestinationConfig destination) {
        final LinkedHashMap<Long, DestinationConfig> copy = new LinkedHashMap<>(map());
        final boolean removed = copy.remove(destination.getId()) != null;
        if (removed) {
            setValue(copy);
        }
        return removed;
    }

    private LinkedHashMap<Long, DestinationConfig> map() {
        final LinkedHashMap<Long, DestinationConfig> map = getValue();
        return map == null ? new LinkedHashMap<>() : map;
    }
}
