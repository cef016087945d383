// Stand-in for the vendor's file chain library, written from its callers: per-session chains of backed-up files kept in the shared LevelDB store.
package com.renrilin.engine.v3.filechain;

import java.nio.ByteBuffer;

/**
 * Reads file chain ids back from entry keys; every id takes the same number of key bytes.
 */
public interface IFileChainUidFactory<K extends IFileChainUid> {

    int getKeyBytesLength();

    K readKeyBytes(ByteBuffer buffer);
}
