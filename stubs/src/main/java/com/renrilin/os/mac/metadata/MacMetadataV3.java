// Stand-in for the vendor's native metadata library, written from its callers: the older form of macOS file metadata, with its creation and attribute change dates.
package com.renrilin.os.mac.metadata;

import com.renrilin.os.metadata.AMetadata;

import java.io.DataOutputStream;
import java.io.IOException;

public class MacMetadataV3 extends AMetadata {

    private static final long serialVersionUID = 1L;

    private final long createDate;
    private final long attributeModDate;

    public MacMetadataV3(long createDate, long attributeModDate) {
        this.createDate = createDate;
        this.attributeModDate = attributeModDate;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getAttributeModDate() {
        return attributeModDate;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeCompare(out);
        out.writeLong(attributeModDate);
    }

    @Override
    protected void writeCompare(DataOutputStream out) throws IOException {
        out.writeLong(createDate);
    }
}
