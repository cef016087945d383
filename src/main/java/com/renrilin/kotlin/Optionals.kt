// Stand-in for the vendor's Kotlin helpers, written from its callers. Kept under src/main/java: the build compiles .kt files only from there.
package com.renrilin.kotlin

import java.util.Optional

fun <T : Any> Optional<T>.getOrNull(): T? = orElse(null)
