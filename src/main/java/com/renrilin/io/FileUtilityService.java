package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.path.PathV3;
import com.renrilin.jna.types.Stat;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Os;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File operations of the agent, in one place so that callers can substitute them.
 */
public class FileUtilityService {
    private static final Logger log = LoggerFactory.getLogger(FileUtilityService.class);

    public File newFile(String path) {
        return new File(path);
    }

    public File newFile(String parent, String child) {
        return new File(parent, child);
    }

    public File newFile(File parent, String child) {
        return new File(parent, child);
    }

    public FileInputStream newFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public FileOutputStream newFileOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    public boolean exists(Path path) {
        return Files.exists(path);
    }

    /**
     * True for anything at the path, a dangling symbolic link included.
     */
    public boolean fileActuallyExists(File file) {
        return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    public boolean isDirectory(File file) {
        return file.isDirectory();
    }

    public boolean isReadable(Path path) {
        return Files.isReadable(path);
    }

    public boolean isCaseSensitive(PathV3 path) {
        return path.isCaseSensitive();
    }

    public long lastModified(File file) {
        return file.lastModified();
    }

    /**
     * The modification time with a time before the epoch (an unset or broken time stamp) taken as 0.
     */
    public long getScrubbedLastModified(File file) {
        return Math.max(0L, file.lastModified());
    }

    public long length(File file) {
        return file.length();
    }

    public boolean mkdir(File dir) {
        return dir.mkdir();
    }

    public boolean mkdirs(File dir) {
        return dir.mkdirs();
    }

    /**
     * Makes the folder and its parents; true when it exists afterwards.
     */
    public boolean ensureDir(String dir) {
        File f = newFile(dir);
        return f.isDirectory() || f.mkdirs() || f.isDirectory();
    }

    /**
     * Makes the parent folders of a file (isFile) or the folder itself.
     */
    public boolean ensurePath(File file, boolean isFile) {
        File dir = isFile ? file.getAbsoluteFile().getParentFile() : file;
        return dir == null || dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }

    public boolean ensurePath(File file) {
        return ensurePath(file, true);
    }

    /**
     * Makes the folder, or the empty file with its parent folders, unless it already exists.
     */
    public boolean ensureExists(File file, boolean isDirectory) throws IOException {
        if (file.exists()) {
            return true;
        }
        if (isDirectory) {
            return file.mkdirs();
        }
        return ensurePath(file, true) && file.createNewFile();
    }

    public File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }

    public File[] listFiles(File dir, FileFilter filter) {
        return dir.listFiles(filter);
    }

    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
        return Files.readAttributes(path, type, options);
    }

    public FileStat getFileStat(File file) {
        return FileStat.getFileStat(file);
    }

    /**
     * The owner and group ids of the file itself, not of a link's target; null where the file
     * system has no unix attributes or the file is missing.
     */
    public Stat lstat(File file) {
        try {
            Integer uid = (Integer) Files.getAttribute(file.toPath(), "unix:uid", LinkOption.NOFOLLOW_LINKS);
            Integer gid = (Integer) Files.getAttribute(file.toPath(), "unix:gid", LinkOption.NOFOLLOW_LINKS);
            return new Stat(uid, gid);
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException e) {
            log.debug("No unix attributes for file={}: {}", file, e.toString());
            return null;
        }
    }

    public boolean lchown(File file, int uid, int gid) {
        try {
            Files.setAttribute(file.toPath(), "unix:uid", uid, LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(file.toPath(), "unix:gid", gid, LinkOption.NOFOLLOW_LINKS);
            return true;
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException e) {
            log.warn("Unable to change owner of file={} to uid={} gid={}", file, uid, gid, e);
            return false;
        }
    }

    /**
     * Sets the permission bits from an octal mode such as 0600.
     */
    public boolean chmod(File file, int mode) {
        Set<PosixFilePermission> perms = new HashSet<>();
        PosixFilePermission[] order = {
                PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
                PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
                PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };
        for (int i = 0; i < order.length; i++) {
            if ((mode & (1 << i)) != 0) {
                perms.add(order[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(file.toPath(), perms);
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            log.warn("Unable to chmod file={} mode={}", file, Integer.toOctalString(mode), e);
            return false;
        }
    }

    public Optional<String> getOwner(Path path) throws IOException {
        FileOwnerAttributeView view = Files.getFileAttributeView(path, FileOwnerAttributeView.class);
        return view == null ? Optional.empty() : Optional.ofNullable(view.getOwner()).map(o -> o.getName());
    }

    public String readlink(File file) throws IOException {
        return Files.readSymbolicLink(file.toPath()).toString();
    }

    /**
     * Bytes used by the file, or by everything under the folder (links are not followed).
     */
    public long calcDiskUsage(File file) throws IOException {
        long[] total = { 0 };
        Files.walkFileTree(file.toPath(), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
                total[0] += attrs.isRegularFile() ? attrs.size() : 0;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path f, IOException e) {
                return FileVisitResult.CONTINUE;
            }
        });
        return total[0];
    }

    /**
     * Compares two paths as safe paths: '/' separators, no trailing separator.
     */
    public int compareSafePaths(String a, String b) {
        return safe(a).compareTo(safe(b));
    }

    private static String safe(String path) {
        String p = path.replace('\\', '/');
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /**
     * True when both name the same location: equal safe paths, ignoring letter case where the
     * platform does.
     */
    public boolean equals(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        String os = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT);
        boolean ignoreCase = os.startsWith("windows") || os.startsWith("mac");
        return ignoreCase ? safe(a).equalsIgnoreCase(safe(b)) : safe(a).equals(safe(b));
    }

    public String fixSeparators(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * The absolute path with '/' separators, as the selection rules of the given platform see it.
     */
    public String getSafePath(File file, Os os) {
        String p = file.getAbsolutePath();
        return os == Os.Windows ? p.replace('\\', '/') : p;
    }

    /**
     * The absolute path as the disk spells it (letter case included, links not followed), with a
     * trailing separator for a folder so that it serves as a prefix of its contents. A path that
     * does not exist is only made absolute.
     */
    public String getNormalizedPath(File file, boolean isDirectory) {
        String p;
        try {
            p = file.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS).toString();
        } catch (IOException | RuntimeException e) {
            p = file.getAbsoluteFile().toPath().normalize().toString();
        }
        if (isDirectory && !p.endsWith(File.separator)) {
            p = p + File.separator;
        }
        return p;
    }

    public boolean deleteAll(File file) {
        return deleteAll(file, true, true);
    }

    public boolean deleteAll(String path) {
        return deleteAll(newFile(path));
    }

    public boolean deleteAll(Path path) {
        return deleteAll(path.toFile());
    }

    /**
     * Deletes the folder's contents (recursively when asked) and then, with deleteSelf, the file
     * or folder itself. Symbolic links are removed, never followed. True when all went.
     */
    public boolean deleteAll(File file, boolean recursive, boolean deleteSelf) {
        boolean ok = true;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
                        ok &= !recursive || deleteAll(child, true, true);
                    } else {
                        ok &= child.delete();
                    }
                }
            }
        }
        if (deleteSelf && fileActuallyExists(file)) {
            ok &= file.delete();
        }
        return ok;
    }

    /**
     * Deletes the files of the folder whose names match the regular expression.
     */
    public boolean deleteFiles(File dir, String regex) {
        boolean ok = true;
        File[] files = dir.listFiles((d, name) -> name.matches(regex));
        if (files != null) {
            for (File f : files) {
                ok &= f.delete();
            }
        }
        return ok;
    }

    public void forceDelete(File file) throws IOException {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            Files.walkFileTree(file.toPath(), new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
                    Files.delete(f);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                    Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            Files.delete(file.toPath());
        }
    }

    public void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    public Path move(Path source, Path target, CopyOption... options) throws IOException {
        return Files.move(source, target, options);
    }

    public Stream<String> lines(Path path) throws IOException {
        return Files.lines(path);
    }

    /**
     * A missing file throws FileNotFoundException, which callers tell apart from a failed read.
     */
    public byte[] readBytes(String path) throws IOException {
        try (InputStream in = new FileInputStream(newFile(path))) {
            return in.readAllBytes();
        }
    }

    public String readTextFile(String path) throws IOException {
        return Files.readString(newFile(path).toPath(), StandardCharsets.UTF_8);
    }

    public String getFileContentsAsString(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public Properties loadProperties(Path path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Reads an object written by writeListToFile.
     */
    public Object readFile(Path path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new C42WhitelistObjectInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return in.readObject();
        }
    }

    public void writeListToFile(Path path, List<Object> list) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            out.writeObject(list);
        }
    }

    public Path write(Path path, byte[] bytes, OpenOption... options) throws IOException {
        return Files.write(path, bytes, options);
    }

    public void writeBytes(String path, byte[] bytes) throws IOException {
        Files.write(newFile(path).toPath(), bytes);
    }

    public void writeLines(File file, List<String> lines) throws IOException {
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * Writes and forces the bytes to the disk before returning.
     */
    public void writeBytesDurable(String path, byte[] bytes) throws IOException {
        try (FileChannel ch = FileChannel.open(newFile(path).toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ch.write(java.nio.ByteBuffer.wrap(bytes));
            ch.force(true);
        }
    }

    /**
     * Writes durably to a file beside the target and moves it over the target in one step, so a
     * reader sees the old or the new content, never a part.
     */
    public void writeBytesParanoid(String path, byte[] bytes) throws IOException {
        Path target = newFile(path).toPath().toAbsolutePath();
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        writeBytesDurable(tmp.toString(), bytes);
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public MD5Value generateFileChecksum(File file) throws IOException {
        return new MD5Value(digest(file, "MD5"));
    }

    public String generateSHA1Checksum(File file) throws IOException {
        return HexFormat.of().formatHex(digest(file, "SHA-1"));
    }

    public SHA256Value generateSha256Checksum(File file) throws IOException {
        return new SHA256Value(digest(file, "SHA-256"));
    }

    private static byte[] digest(File file, String algorithm) throws IOException {
        try (DigestInputStream in = new DigestInputStream(new BufferedInputStream(new FileInputStream(file)),
                MessageDigest.getInstance(algorithm))) {
            in.transferTo(OutputStream.nullOutputStream());
            return in.getMessageDigest().digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The folders directly in the folder; empty when it cannot be listed.
     */
    public List<File> getSubDirectories(File dir) {
        File[] dirs = dir.listFiles(File::isDirectory);
        return dirs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(dirs));
    }

    /**
     * The first file or folder named name found below the folder, searching breadth first.
     */
    public Optional<Path> recursiveFind(File dir, String name) {
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            return s.filter(p -> p.getFileName() != null && p.getFileName().toString().equals(name))
                    .min(Comparator.comparingInt(Path::getNameCount));
        } catch (IOException | java.io.UncheckedIOException e) {
            log.debug("Unable to search dir={} for name={}: {}", dir, name, e.toString());
            return Optional.empty();
        }
    }

    public void gunzip(File gzipFile, File target) throws IOException {
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(gzipFile)))) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Puts the files, by name, into a new zip file, and returns that file.
     */
    public File zip(File[] files, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            for (File f : files) {
                out.putNextEntry(new ZipEntry(f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
        return zipFile;
    }

    /**
     * Extracts the zip file into the folder; an entry that would land outside it is refused.
     */
    public void unzip(File zipFile, File targetDir) throws IOException {
        Path root = targetDir.toPath().toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                Path out = root.resolve(e.getName()).normalize();
                if (!out.startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
