package com.renrilin.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;

public class GuiceUtils {

    /** The instances of every binding of the injector and its parents whose type is the given one or a subtype. */
    public static <T> Set<T> getAllInstances(final Injector injector, final Class<T> type) {
        final Set<T> instances = new LinkedHashSet<>();
        for (Injector i = injector; i != null; i = i.getParent()) {
            for (Binding<?> binding : i.getBindings().values()) {
                final Key<?> key = binding.getKey();
                if (type.isAssignableFrom(key.getTypeLiteral().getRawType())) {
                    instances.add(type.cast(binding.getProvider().get()));
                }
            }
        }
        return instances;
    }
}
