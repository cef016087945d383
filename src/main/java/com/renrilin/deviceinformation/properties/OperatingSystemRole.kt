package com.renrilin.deviceinformation.properties

/**
 * Whether the OS is a server or a client edition; NOT_APPLICABLE where the OS makes no such split.
 */
enum class OperatingSystemRole {
    SERVER,
    CLIENT,
    NOT_APPLICABLE
}
