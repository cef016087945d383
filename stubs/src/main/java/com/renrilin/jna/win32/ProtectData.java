// Stand-in for the vendor's Windows data protection (DPAPI) binding: hands on to jna-platform's Crypt32Util (Windows only).
package com.renrilin.jna.win32;

import com.renrilin.crypto.IProtectData;
import com.sun.jna.platform.win32.Crypt32Util;

public class ProtectData implements IProtectData {

    @Override
    public byte[] protect(byte[] data) {
        return Crypt32Util.cryptProtectData(data);
    }

    @Override
    public byte[] unprotect(byte[] data) {
        return Crypt32Util.cryptUnprotectData(data);
    }
}
