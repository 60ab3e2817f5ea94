/*
 * Tracks whether a scan may still deliver its result, using an epoch counter as a token. resume
 * hands out the current epoch, and pause, accept and cancel each increase it, so older tokens stop
 * matching.
 */
package com.welriro.nativeapp

/** Serializes one scan setup generation and turns only its first result into terminal success. */
class NativeScanSession {
    private var active = false
    private var terminal = false
    private var epoch = 0L

    @Synchronized
    fun resume(): Long {
        // After accept or cancel, resume returns the epoch without reactivating. For example,
        // resume gives 1 and pause moves it to 2, so accept(1) returns false.
        if (!terminal) {
            active = true
            epoch++
        }
        return epoch
    }

    @Synchronized
    fun pause() {
        active = false
        epoch++
    }

    @Synchronized
    fun isActive(token: Long): Boolean = !terminal && active && token == epoch

    @Synchronized
    fun accept(token: Long): Boolean {
        if (!isActive(token)) return false
        terminal = true
        active = false
        epoch++
        return true
    }

    @Synchronized
    fun cancel(): Boolean {
        if (terminal) return false
        terminal = true
        active = false
        epoch++
        return true
    }
}
