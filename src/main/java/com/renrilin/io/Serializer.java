package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class Serializer {

    private Serializer() {
    }

    /**
     * A deep copy made by serializing the object and reading it back.
     */
    public static Object copy(Object object) throws IOException, ClassNotFoundException {
        return fromBytes(toBytes(object));
    }

    public static byte[] toBytes(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads what toBytes wrote, loading only the classes that C42WhitelistObjectInputStream allows.
     */
    public static Object fromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new C42WhitelistObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }
}
