/*
 * Calls NativePrintWriter.write with a function sink in place of a printer connection. The sink
 * gets the bytes, an offset and a length, and returns how many bytes it accepted, while a cancel
 * predicate is checked along the way. The outcome state and byte count are read back to check how
 * chunking, short writes, cancellation, errors and invalid input are handled.
 */
package com.welriro.nativeapp

import java.io.ByteArrayOutputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

/** NativePrintWriter: how a receipt is cut into chunks for the printer and how a failed send is reported. */
class PrintWriterTest {
    /**
     * This 40,000-byte job has a changing pattern, so an exact byte comparison catches any byte
     * that is reordered, repeated or dropped.
     */
    private val job = ByteArray(40_000) { (it * 7).toByte() }

    @Test
    fun sendsTheJobInOrderInChunksAndResendsWhatAShortWriteLeft() {
        val printer = ByteArrayOutputStream()
        val asked = mutableListOf<Int>()
        val outcome = NativePrintWriter.write(job, 16_384, { false }) { bytes, offset, length ->
            asked += length
            // Only the second call accepts half of what it was offered.
            val taken = if (asked.size == 2) length / 2 else length
            printer.write(bytes, offset, taken)
            taken
        }
        // The calls trace as follows: 16,384 bytes are accepted; the second call is offered 16,384
        // and accepts 8,192, bringing the total to 24,576; the third is offered the remaining
        // 40,000 − 24,576 = 15,424. The leftover from the short write is therefore not sent as a
        // separate chunk.
        assertEquals(listOf(16_384, 16_384, 15_424), asked)
        assertArrayEquals(job, printer.toByteArray())
        // Even a complete send is only SENT_UNCONFIRMED, with a message asking the user to check
        // the paper.
        assertEquals(PrintOutcome(PrintState.SENT_UNCONFIRMED, 40_000, 40_000, "Receipt sent to the printer. Confirm the paper output."), outcome)
    }

    @Test
    fun aSendThatStopsAfterItsFirstAttemptIsUncertainAndOneThatNeverStartedIsNot() {
        // Counts sink calls; the cancel predicate fires when the count equals cancelAfter, so the
        // default of -1 never cancels.
        fun send(bytes: ByteArray = job, chunk: Int = 1_024, cancelAfter: Int = -1, sink: (Int) -> Int): Pair<PrintState, Int> {
            var calls = 0
            return NativePrintWriter.write(bytes, chunk, { calls == cancelAfter }) { _, _, length -> calls++; sink(length) }
                .let { it.state to it.bytesWritten }
        }
        // A cancel before the first write gives CANCELLED with 0 bytes, while a cancel after one
        // 1,024-byte write is uncertain with 1,024 bytes counted.
        assertEquals(PrintState.CANCELLED to 0, send(cancelAfter = 0) { it })
        assertEquals(PrintState.PARTIAL_OR_UNCERTAIN to 1_024, send(cancelAfter = 1) { it })
        // A thrown error, a return of 0 and a return larger than the request are all uncertain,
        // and none of them counts any bytes.
        assertEquals(PrintState.PARTIAL_OR_UNCERTAIN to 0, send { throw IOException("printer gone") })
        assertEquals(PrintState.PARTIAL_OR_UNCERTAIN to 0, send { 0 })
        assertEquals(PrintState.PARTIAL_OR_UNCERTAIN to 0, send { it + 1 })
        // An empty job, a job above MAX_JOB, a chunk of 0 and a chunk of 16,385 are all refused
        // before any write; 16,384 works in the first test, so it is the largest chunk size
        // accepted.
        for ((bytes, chunk) in listOf(ByteArray(0) to 1_024, ByteArray(NativePrintWriter.MAX_JOB + 1) to 1_024, job to 0, job to 16_385)) {
            assertEquals(PrintState.NOT_SENT to 0, send(bytes, chunk) { fail("nothing may be sent"); 0 })
        }
    }
}
