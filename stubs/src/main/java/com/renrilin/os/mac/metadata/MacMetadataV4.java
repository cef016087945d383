// Stand-in for the vendor's native metadata library, written from its callers: a macOS file's creation and attribute change dates, mode, owner and group (no Finder info: that needs the native library).
package com.renrilin.os.mac.metadata;

import com.renrilin.os.metadata.AMetadata;

import java.io.DataOutputStream;
import java.io.IOException;

public class MacMetadataV4 extends AMetadata {

    private static final long serialVersionUID = 1L;

    private final long creationDate;
    private final long attributeModificationDate;
    private final int mode;
    private final int uid;
    private final int gid;

    public MacMetadataV4(long creationDate, long attributeModificationDate, int mode, int uid, int gid) {
        this.creationDate = creationDate;
        this.attributeModificationDate = attributeModificationDate;
        this.mode = mode;
        this.uid = uid;
        this.gid = gid;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public long getAttributeModificationDate() {
        return attributeModificationDate;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeCompare(out);
        out.writeLong(attributeModificationDate);
    }

    @Override
    protected void writeCompare(DataOutputStream out) throws IOException {
        out.writeLong(creationDate);
        out.writeInt(mode);
        out.writeInt(uid);
        out.writeInt(gid);
    }
}
