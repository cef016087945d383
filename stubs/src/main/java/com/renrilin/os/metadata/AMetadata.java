// Stand-in for the vendor's native metadata library, written from its callers: a file's platform metadata, flattened into the metadata block stored with each version.
package com.renrilin.os.metadata;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public abstract class AMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Writes every field; writeCompare leaves out what changes without a metadata change.
     */
    protected abstract void write(DataOutputStream out) throws IOException;

    protected abstract void writeCompare(DataOutputStream out) throws IOException;

    byte[] toBytes(boolean compare) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(getClass().getSimpleName());
            if (compare) {
                writeCompare(out);
            } else {
                write(out);
            }
        }
        return bytes.toByteArray();
    }
}
