// Stand-in for the vendor's archive library, written from its callers: CSV dumps of virtual tables.
package com.renrilin.archive;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class DBDumpUtil {

    public static final Joiner CSV_JOINER = Joiner.on(',').useForNull("null");

    public interface EntryDumpFunction<K, V> {

        String getHeader();

        String getRow(K key, V value);
    }

    private DBDumpUtil() {
    }

    /**
     * Writes the header, then one row per entry from the first in range, each ending in a newline.
     */
    public static <K, V> void dump(AbstractLevelDBFile.EntryIterator<K, V> it, EntryDumpFunction<K, V> function,
            OutputStream out) throws IOException {
        out.write((function.getHeader() + "\n").getBytes(StandardCharsets.UTF_8));
        it.seekToFirst();
        while (it.valid()) {
            out.write((function.getRow(it.key(), it.value()) + "\n").getBytes(StandardCharsets.UTF_8));
            it.next();
        }
    }
}
