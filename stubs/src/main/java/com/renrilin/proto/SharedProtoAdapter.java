// Stand-in for the vendor's shared protocol library, written from its callers.
package com.renrilin.proto;

import com.renrilin.protos.shared.common.CoreStructure;

import java.util.List;
import java.util.Properties;

/**
 * Converts plain values to the shared protobuf structures.
 */
public final class SharedProtoAdapter {

    private SharedProtoAdapter() {
    }

    public static CoreStructure.KeyValuePair createKVP(String key, String value) {
        CoreStructure.KeyValuePair.Builder builder = CoreStructure.KeyValuePair.newBuilder().setKey(key);
        if (value != null) {
            builder.setValue(value);
        }
        return builder.build();
    }

    public static List<CoreStructure.KeyValuePair> toProtoKeyValuePairs(Properties properties) {
        return properties.stringPropertyNames().stream()
                .map(name -> createKVP(name, properties.getProperty(name)))
                .toList();
    }
}
