// Stand-in for the vendor's native file stat, written from its callers: what the disk says about a file, read once through java.nio without following a final symbolic link.
package com.renrilin.os.file;

import com.renrilin.transport.FileType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;

public class FileStat {

    /** flag for getFileStat: follow a symbolic link to what it points at */
    public static final byte FOLLOW_LINKS = 1;

    private final BasicFileAttributes attrs;

    private FileStat(BasicFileAttributes attrs) {
        this.attrs = attrs;
    }

    public static FileStat getFileStat(File file) {
        return getFileStat(file, (byte) 0);
    }

    public static FileStat getFileStat(File file, byte flags) {
        LinkOption[] options = (flags & FOLLOW_LINKS) != 0 ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
        try {
            return new FileStat(Files.readAttributes(file.toPath(), BasicFileAttributes.class, options));
        } catch (IOException | RuntimeException e) {
            return new FileStat(null);
        }
    }

    public boolean exists() {
        return attrs != null;
    }

    public byte getFileType() {
        FileType type;
        if (attrs == null) {
            type = FileType.UNKNOWN;
        } else if (attrs.isSymbolicLink()) {
            type = FileType.SYMLINK;
        } else if (attrs.isDirectory()) {
            type = FileType.DIR;
        } else if (attrs.isRegularFile()) {
            type = FileType.FILE;
        } else {
            type = FileType.SPECIAL;
        }
        return FileType.toByte(type);
    }

    public boolean isDirectory() {
        return attrs != null && attrs.isDirectory();
    }

    /**
     * Offline placeholders exist only on Windows and macOS cloud file systems.
     */
    public boolean isOfflineFile() {
        return false;
    }

    public long length() {
        return attrs == null ? 0 : attrs.size();
    }

    /**
     * Creation time in milliseconds (the last change time where the file system keeps none).
     */
    public long created() {
        return attrs == null ? 0 : attrs.creationTime().toMillis();
    }
}
