package com.renrilin.backup;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

/** The stored form of a plain data key; in JSON the serialized key, as the UI gets it from /v1/DataKey. */
@JsonAdapter(DataKey.Json.class)
public class DataKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IArchiveKey key;

    private DataKey(IArchiveKey key) {
        this.key = key;
    }

    public static DataKey fromArchiveKey(IArchiveKey key) {
        return key == null ? null : new DataKey(key);
    }

    public static IArchiveKey toArchiveKey(DataKey stored) {
        return stored == null ? null : stored.key;
    }

    static final class Json extends TypeAdapter<DataKey> {

        private static final IArchiveKeySerializer SERIALIZER = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createArchiveKeySerializer();

        @Override
        public void write(JsonWriter out, DataKey value) throws IOException {
            out.value(SERIALIZER.serialize(value.key));
        }

        @Override
        public DataKey read(JsonReader in) throws IOException {
            return new DataKey(SERIALIZER.deserialize(in.nextString()));
        }
    }
}
