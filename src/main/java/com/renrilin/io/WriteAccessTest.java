package com.renrilin.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Proves that a folder can be written by creating, writing and removing a file in it.
 */
public class WriteAccessTest {

    private final String path;

    public WriteAccessTest(String path) {
        this.path = path;
    }

    public void performTest() throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            throw new IOException("Not a directory: " + path);
        }
        File probe = File.createTempFile(".writeAccessTest", ".tmp", dir);
        try {
            Files.write(probe.toPath(), new byte[] { 1 });
        } finally {
            Files.deleteIfExists(probe.toPath());
        }
    }
}
