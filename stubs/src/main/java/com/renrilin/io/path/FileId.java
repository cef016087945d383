// Stand-in for the vendor's path-selection library, written from its callers: the 16-byte id of a file in a plan's archive, the MD5 of the plan uid and the file's path.
package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.keys.PlanUid;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

public class FileId implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final FileId NULL_ID = new FileId(new byte[16]);

    private final byte[] id;

    public FileId(byte[] id) {
        this.id = id.clone();
    }

    public FileId(MD5Value md5) {
        this(md5.array());
    }

    public static FileId newFileId(byte[] id) {
        return new FileId(id);
    }

    /**
     * The id of the path in the plan; a null path (the parent of a root) is the plan's root id.
     */
    public static FileId getFileId(PlanUid planUid, String path) {
        return path == null ? getFileIdRoot(planUid) : new FileId(md5(planUid.asPrimitive() + ":" + Path.getSafePath(path)));
    }

    /**
     * The id of the parent folder of the path; for a path without parent, the plan's root id.
     */
    public static FileId getParentFileId(PlanUid planUid, String path) {
        String parent = Path.getSafeParentPath(path);
        return parent == null ? getFileIdRoot(planUid) : getFileId(planUid, parent);
    }

    public static FileId getFileIdRoot(PlanUid planUid) {
        return new FileId(md5(planUid.asPrimitive() + ":"));
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The archive root of the older engine is the all-zero id.
     */
    public boolean isArchiveRoot() {
        return Arrays.equals(id, NULL_ID.id);
    }

    public byte[] array() {
        return id.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileId other && Arrays.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        return HexFormat.of().formatHex(id);
    }
}
