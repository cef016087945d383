/*
 * Loads kernel32 through JNA as an ExtendedKernel with Unicode options, giving isServer its
 * version-check functions.
 */
package com.renrilin.deviceinformation.os.windows

import com.sun.jna.Native
import com.sun.jna.win32.W32APIOptions

public class KernelInstance {

    companion object Factory {
        fun get(): ExtendedKernel = Native.load(
            "kernel32",
            ExtendedKernel::class.java,
            W32APIOptions.UNICODE_OPTIONS
        )
    }
}
