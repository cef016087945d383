package com.renrilin.deviceinformation

/**
 * Enum for OS and Java specific properties that are only available from the Java classpath.
 */
@Deprecated(
    "If you need to add any new functionality to this message just add a new field. Please don't use the\n" +
            "              properties."
)
/**
 * Each value is the key string for its property; TIMEZONE, unlike the others, has no dotted
 * prefix.
 */
enum class JavaAvailableProperty(val value: String) {
    OS_NAME("os.name"),
    OS_VERSION("os.version"),
    OS_HOSTNAME("os.hostname"),
    OS_ARCH("os.arch"),
    JAVA_VERSION("java.version"),
    TIMEZONE("timezone")
}
