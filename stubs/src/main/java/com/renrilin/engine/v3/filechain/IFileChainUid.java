// Stand-in for the vendor's file chain library, written from its callers: per-session chains of backed-up files kept in the shared LevelDB store.
package com.renrilin.engine.v3.filechain;

import java.nio.ByteBuffer;

/**
 * Identifies one file chain; written into the keys of its entries.
 */
public interface IFileChainUid {

    void putKeyBytes(ByteBuffer buffer);
}
