package com.renrilin.deviceinformation.os.windows

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT

/**
 * Adds two kernel32 version-check functions to the JNA Kernel32 mapping. Parameter order and types
 * must match the native signatures.
 */
public interface ExtendedKernel : Kernel32 {
  // Compares the OS version against the given requirements.
  fun VerifyVersionInfo(
    versionInfo: WinNT.OSVERSIONINFOEX,
    ver_product_type: WinDef.DWORD,
    dwlConditionalMask: WinDef.DWORDLONG
  ): Boolean

  // Builds the condition mask used by VerifyVersionInfo.
  fun VerSetConditionMask(
    mask: WinDef.ULONGLONG,
    typeMask: WinDef.DWORD,
    condition: WinDef.BYTE
  ): WinDef.DWORDLONG
}
