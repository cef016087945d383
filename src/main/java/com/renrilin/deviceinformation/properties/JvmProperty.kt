/*
 * Answers SystemProperty lookups from the running JVM's system properties and its default time
 * zone ID.
 */
package com.renrilin.deviceinformation.properties

import java.util.TimeZone

class JvmProperty : SystemProperty {
    override fun get(key: String): String {
        return System.getProperty(key)
    }

    override fun timezone(): String {
        return TimeZone.getDefault().id
    }
}
