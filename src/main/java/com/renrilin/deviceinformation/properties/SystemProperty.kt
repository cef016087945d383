/*
 * Looks up system values by key and supplies a time zone string; JvmProperty implements it over
 * the JVM.
 */
package com.renrilin.deviceinformation.properties

interface SystemProperty {
    operator fun get(key: String): String
    fun timezone(): String
}
