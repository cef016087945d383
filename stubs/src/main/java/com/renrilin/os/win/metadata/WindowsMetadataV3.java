// Stand-in for the vendor's native metadata library, written from its callers: a Windows file's creation and change dates (no attributes or security descriptor: those need the native library).
package com.renrilin.os.win.metadata;

import com.renrilin.os.metadata.AMetadata;

import java.io.DataOutputStream;
import java.io.IOException;

public class WindowsMetadataV3 extends AMetadata {

    private static final long serialVersionUID = 1L;

    private final long createDate;
    private final long changeDate;

    public WindowsMetadataV3(long createDate, long changeDate) {
        this.createDate = createDate;
        this.changeDate = changeDate;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getChangeDate() {
        return changeDate;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeCompare(out);
        out.writeLong(changeDate);
    }

    @Override
    protected void writeCompare(DataOutputStream out) throws IOException {
        out.writeLong(createDate);
    }
}
