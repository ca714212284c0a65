/*
 * Pairs a start and an end instant, and measures the span between them in whole seconds.
 */
package com.garterel.domainsplice.helper

import java.time.Duration
import java.time.Instant

data class TimeRange(val startTime: Instant, val endTime: Instant) {
    /**
     * Fractional seconds are floored before subtracting, so a start at 10.9 s and an end at 12.1 s
     * give 2 s, not 1.2 s. An end before the start gives a negative duration.
     */
    fun duration(): Duration = Duration.ofSeconds(endTime.epochSecond - startTime.epochSecond)
}
