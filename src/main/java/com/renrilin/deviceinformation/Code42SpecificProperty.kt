package com.renrilin.deviceinformation

/**
 * Enum for the OS specific system properties that Code42 uses.
 */
enum class Code42SpecificProperty(val value: String) {
    /**
     * Used to determine if this device is patched.
     */
    C2B_PATCH("c2b_devicePatched")
}
