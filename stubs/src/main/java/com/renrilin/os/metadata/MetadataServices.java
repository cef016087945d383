// Stand-in for the vendor's native metadata library, written from its callers: reads the platform metadata through java.nio. Linux files have no resource forks or streams.
package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;
import com.renrilin.os.linux.metadata.LinuxMetadataV2;
import com.renrilin.os.mac.metadata.MacMetadataV4;
import com.renrilin.os.win.metadata.WindowsMetadataV3;
import com.renrilin.transport.FileType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

public class MetadataServices implements IMetadataServices {

    private static final MetadataServices INSTANCE = new MetadataServices();

    private static final String MAC_RESOURCE_SUFFIX = "/..namedfork/rsrc";

    private final Handler handler = new Handler() {
        @Override
        public boolean isSupported(FileStat fileStat) {
            FileType type = FileType.fromByte(fileStat.getFileType());
            return !fileStat.exists() || type != FileType.SPECIAL && type != FileType.UNKNOWN;
        }

        @Override
        public boolean isExcludedForBackup(FileStat fileStat) {
            return false;
        }

        @Override
        public ResourceFile[] getResourceFiles(File file) {
            return null;
        }

        @Override
        public File getResourceFileParent(String resourcePath) {
            if (resourcePath.endsWith(MAC_RESOURCE_SUFFIX)) {
                return new File(resourcePath.substring(0, resourcePath.length() - MAC_RESOURCE_SUFFIX.length()));
            }
            int stream = resourcePath.lastIndexOf(':');
            if (stream > 2) {
                return new File(resourcePath.substring(0, stream));
            }
            return new File(resourcePath).getParentFile();
        }
    };

    public static MetadataServices getInstance() {
        return INSTANCE;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public AMetadata getMetadata(File file) {
        try {
            return readMetadata(file);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static AMetadata readMetadata(File file) throws IOException {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (os.startsWith("windows")) {
            return new WindowsMetadataV3(attrs.creationTime().toMillis(), attrs.lastModifiedTime().toMillis());
        }
        long ctime = ((java.nio.file.attribute.FileTime) Files.getAttribute(file.toPath(), "unix:ctime",
                LinkOption.NOFOLLOW_LINKS)).toMillis();
        int mode = (Integer) Files.getAttribute(file.toPath(), "unix:mode", LinkOption.NOFOLLOW_LINKS);
        int uid = (Integer) Files.getAttribute(file.toPath(), "unix:uid", LinkOption.NOFOLLOW_LINKS);
        int gid = (Integer) Files.getAttribute(file.toPath(), "unix:gid", LinkOption.NOFOLLOW_LINKS);
        if (os.startsWith("mac")) {
            return new MacMetadataV4(attrs.creationTime().toMillis(), ctime, mode, uid, gid);
        }
        return new LinuxMetadataV2(mode, uid, gid, ctime);
    }

    @Override
    public byte[] flattenMetadata(AMetadata metadata) throws IOException {
        return metadata == null ? null : metadata.toBytes(false);
    }

    @Override
    public byte[] getMetadataBytes(File file) throws IOException {
        return readMetadata(file).toBytes(false);
    }

    @Override
    public byte[] getMetadataCompareBytes(File file) throws IOException {
        return readMetadata(file).toBytes(true);
    }
}
