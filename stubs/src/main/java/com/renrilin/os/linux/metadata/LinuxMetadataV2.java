// Stand-in for the vendor's native metadata library, written from its callers: a Linux file's mode, owner, group and status change time.
package com.renrilin.os.linux.metadata;

import com.renrilin.os.metadata.AMetadata;

import java.io.DataOutputStream;
import java.io.IOException;

public class LinuxMetadataV2 extends AMetadata {

    private static final long serialVersionUID = 1L;

    private final int mode;
    private final int uid;
    private final int gid;
    private final long cTime;

    public LinuxMetadataV2(int mode, int uid, int gid, long cTime) {
        this.mode = mode;
        this.uid = uid;
        this.gid = gid;
        this.cTime = cTime;
    }

    public long getCTime() {
        return cTime;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeCompare(out);
        out.writeLong(cTime);
    }

    @Override
    protected void writeCompare(DataOutputStream out) throws IOException {
        out.writeInt(mode);
        out.writeInt(uid);
        out.writeInt(gid);
    }
}
