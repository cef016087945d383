// Stand-in for the vendor's macOS native calls, written from its callers: sets extended attributes through java.nio's user-defined attribute view, where the file system has one.
package com.renrilin.jna;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;

public class DarwinPlatform {

    public void setxattr(String path, String key, byte[] value) {
        UserDefinedFileAttributeView view = Files.getFileAttributeView(Paths.get(path), UserDefinedFileAttributeView.class);
        if (view == null) {
            throw new UnsupportedOperationException("Extended attributes are not available for " + path);
        }
        try {
            view.write(key, ByteBuffer.wrap(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
