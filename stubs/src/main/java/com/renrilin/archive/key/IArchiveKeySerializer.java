// Stand-in for the vendor's archive key library, written from its callers: archive keys as text.
package com.renrilin.archive.key;

public interface IArchiveKeySerializer {

    String serialize(IArchiveKey key);

    /**
     * With includeMetadata, a custom key keeps its custom marker.
     */
    String serialize(IArchiveKey key, boolean includeMetadata);

    IArchiveKey deserialize(String serializedKey);
}
