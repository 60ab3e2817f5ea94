/*
 * Allows one view operation at a time: begin returns the current generation as a ticket, and reset
 * bumps the generation so that older tickets fail finish and valid.
 */
package com.welriro.nativeapp

internal class NativeCameraViewGate {
    @Volatile var busy = false
        private set
    @Volatile var generation = 0L
        private set

    @Synchronized fun reset(): Long {
        generation += 1
        busy = false
        return generation
    }

    @Synchronized fun begin(): Long? {
        if (busy) return null
        busy = true
        return generation
    }

    @Synchronized fun finish(ticket: Long): Boolean {
        // A stale ticket leaves busy untouched, because reset has already cleared it.
        if (ticket != generation) return false
        busy = false
        return true
    }

    fun valid(ticket: Long): Boolean = ticket == generation
}
