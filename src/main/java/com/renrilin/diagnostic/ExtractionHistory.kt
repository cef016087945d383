/*
 * Holds a sample count plus minimum, maximum, median and standard deviation for extraction
 * duration, files attempted and files extracted.
 */
package com.renrilin.diagnostic

/**
 * Every field defaults to zero, so ExtractionHistory() needs no arguments.
 */
data class ExtractionHistory(
    val sampleCount: Int = 0,
    val durationMin: Float = 0f,
    val durationMax: Float = 0f,
    val durationMedian: Float = 0f,
    val durationStandardDeviation: Float = 0f,
    val attemptedMin: Float = 0f,
    val attemptedMax: Float = 0f,
    val attemptedMedian: Float = 0f,
    val attemptedStandardDeviation: Float = 0f,
    val extractedMin: Float = 0f,
    val extractedMax: Float = 0f,
    val extractedMedian: Float = 0f,
    val extractedStandardDeviation: Float = 0f
) {}
