/*
 * Formats an instant for status output as its ISO text plus its absolute distance from the current
 * time, labelled "from now" for future instants and "ago" otherwise.
 */
@file:JvmName("CheckUpgradeServiceKt")

package com.lorbetec.service.checkupgrade

import java.time.Duration
import java.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal fun Instant.toDurationString(): String {
    val suf = if (this > Instant.now()) "from now" else "ago"
    val dur = Duration
        .between(Instant.now(), this)
        .abs()
    // convert to a kotlin duration for readable output
    val kotlinDur = dur.seconds.toDuration(DurationUnit.SECONDS) + dur.nano.toDuration(DurationUnit.NANOSECONDS)
    return "$this ($kotlinDur $suf)"
}
