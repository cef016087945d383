// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;

/** The block type byte: the compression code in the low four bits, the cipher code in the high four. */
public final class BlockType {

    private BlockType() {
    }

    public static byte setCipherCode(byte compressionCode, BackupCiphers.CipherCode cipherCode) {
        return (byte) ((compressionCode & 0x0F) | ((cipherCode.getCode() & 0x0F) << 4));
    }
}
