@file:JvmName("TamperDetectionServiceKt")
@file:JvmMultifileClass

package com.lorbetec.service.tamperdetection

/**
 * Prefix that marks this package's log messages.
 */
const val LOG_PREFIX = "TAMPER:: "

/** Authority property key for the tamper detection failure. **/
const val AUTHORITY_PROPERTY = "tamperDetection_failure"
