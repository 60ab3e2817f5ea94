/*
 * Sends one receipt byte array through a caller-supplied sink in bounded chunks and reports how
 * far it got, separating "nothing left the app" from "some bytes may already be on paper".
 */
package com.welriro.nativeapp

import java.io.IOException

internal object NativePrintWriter {
    const val MAX_JOB = 256 * 1024
    /**
     * The sink returns how many bytes it accepted, and the loop advances by that count; for
     * example, 40,000 bytes at the default chunk size go out as 16,384, 16,384, then 7,232.
     */
    fun write(bytes: ByteArray, chunkSize: Int = 16_384, cancelled: () -> Boolean, sink: (ByteArray, Int, Int) -> Int): PrintOutcome {
        if (bytes.isEmpty() || bytes.size > MAX_JOB || chunkSize !in 1..16_384) return PrintOutcome(PrintState.NOT_SENT, 0, bytes.size, "Receipt is empty or exceeds the 256 KiB limit")
        var sent = 0
        var uncertain = false
        return try {
            while (sent < bytes.size) {
                if (cancelled()) return if (uncertain) PrintOutcome(PrintState.PARTIAL_OR_UNCERTAIN, sent, bytes.size, "Printing cancelled. Check the paper before reprinting.") else PrintOutcome(PrintState.CANCELLED, sent, bytes.size, "Printing cancelled. Check the paper before reprinting.")
                // This is set before every sink call, so a cancellation or exception after the
                // first attempt is reported as partial rather than not sent.
                uncertain = true
                val n = minOf(chunkSize, bytes.size - sent)
                val wrote = sink(bytes, sent, n)
                // A zero, negative or over-long count is turned into an exception, which the catch
                // below maps to an outcome.
                if (wrote <= 0 || wrote > n) throw IOException("Printer did not confirm this transfer")
                sent += wrote
            }
            PrintOutcome(PrintState.SENT_UNCONFIRMED, sent, bytes.size, "Receipt sent to the printer. Confirm the paper output.")
        } catch (e: Exception) { PrintOutcome(if (uncertain) PrintState.PARTIAL_OR_UNCERTAIN else PrintState.NOT_SENT, sent, bytes.size, "Printer transfer was interrupted. Check the paper; do not automatically retry this receipt.") }
    }
}
