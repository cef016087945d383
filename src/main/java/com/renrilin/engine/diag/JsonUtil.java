package com.renrilin.engine.diag;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Collection;

/**
 * Turns engine state into JSON for the diagnostic reports.
 */
public final class JsonUtil {

    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private JsonUtil() {
    }

    /**
     * The object's fields as JSON; an object Gson can't walk is given as its text.
     */
    public static JsonElement toJson(Object o) {
        try {
            return GSON.toJsonTree(o);
        } catch (RuntimeException | StackOverflowError e) {
            return new JsonPrimitive(String.valueOf(o));
        }
    }

    public static JsonArray toJsonFromStringCollection(Collection<String> strings) {
        JsonArray array = new JsonArray();
        strings.forEach(array::add);
        return array;
    }

    /**
     * Each guid as its text.
     */
    public static JsonArray toJsonFromGuidCollection(Collection<?> guids) {
        JsonArray array = new JsonArray();
        guids.forEach(guid -> array.add(String.valueOf(guid)));
        return array;
    }
}
