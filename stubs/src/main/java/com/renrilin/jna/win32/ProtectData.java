// Stand-in for the vendor's Windows data protection (DPAPI) binding: the Windows API is not available here, so protecting or unprotecting fails.
package com.renrilin.jna.win32;

import com.renrilin.crypto.IProtectData;

public class ProtectData implements IProtectData {

    @Override
    public byte[] protect(byte[] data) {
        throw new UnsupportedOperationException("Windows data protection is not available");
    }

    @Override
    public byte[] unprotect(byte[] data) {
        throw new UnsupportedOperationException("Windows data protection is not available");
    }
}
