package com.renrilin.deviceinformation

/**
 * Enum for OS properties that are worked out from native calls rather than the Java classpath.
 * Each value is the key string for its property.
 */
enum class OsInformationProperty(val value: String) {
    OS_ROLE("os.role")
}
