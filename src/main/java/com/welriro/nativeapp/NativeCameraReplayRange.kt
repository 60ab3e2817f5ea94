/*
 * Checks a camera-side recording interval when it is built and gives its length in seconds.
 */
package com.welriro.nativeapp

import java.time.Instant

/** Absolute camera-side recording interval. */
data class NativeCameraReplayRange(
    val start: Instant,
    val end: Instant
) {
    init {
        // Rejects reversed or empty intervals, starts before the epoch, ends after 2100 and spans
        // over 86,400,000 ms; exactly 24 hours passes.
        require(
            start >= Instant.parse("1970-01-01T00:00:00Z") &&
                end > start &&
                end <= Instant.parse("2100-01-01T00:00:00Z") &&
                end.toEpochMilli() - start.toEpochMilli() <= 86_400_000L
        ) {
            "Choose a recorded interval no longer than 24 hours."
        }
    }
    /**
     * Keeps millisecond precision as a fraction, so a 1,500 ms interval gives 1.5.
     */
    val seconds get() = (end.toEpochMilli() - start.toEpochMilli()) / 1_000.0
}
