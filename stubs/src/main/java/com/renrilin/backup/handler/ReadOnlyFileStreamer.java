// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.handler;

import com.renrilin.backup.input.IInputFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** Reads an input file from start to end, opened read only. */
public class ReadOnlyFileStreamer implements AutoCloseable {

    private final InputStream in;

    public ReadOnlyFileStreamer(IInputFile inputFile) throws IOException {
        this.in = Files.newInputStream(inputFile.getFile().toPath(), StandardOpenOption.READ);
    }

    /** Fills as much of {@code buffer} as it can; -1 at the end of the file. */
    public int read(byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            final int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) {
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
