package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a gzip-compressed serialized object through the whitelisting stream.
 */
public final class CompressUtilityWhitelist {

    private CompressUtilityWhitelist() {
    }

    public static Object uncompressObject(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new C42WhitelistObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            return in.readObject();
        }
    }
}
