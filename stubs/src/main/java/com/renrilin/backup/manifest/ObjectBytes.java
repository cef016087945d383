// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The byte form of the manifest entries that go into messages: Java serialization, gzipped if asked. */
final class ObjectBytes {

    private ObjectBytes() {
    }

    static byte[] toBytes(Serializable object, boolean compress) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = compress ? new GZIPOutputStream(bytes) : bytes;
                ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    static Object fromBytes(byte[] data) {
        final boolean gzipped = data.length > 1 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B;
        try (InputStream in = gzipped ? new GZIPInputStream(new ByteArrayInputStream(data)) : new ByteArrayInputStream(data);
                ObjectInputStream objects = new ObjectInputStream(in)) {
            return objects.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown class in manifest bytes", e);
        }
    }
}
