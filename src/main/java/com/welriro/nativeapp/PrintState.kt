package com.welriro.nativeapp

/**
 * NOT_SENT: nothing was written. CANCELLED: cancelled before the first chunk. PARTIAL_OR_UNCERTAIN:
 * at least one chunk was attempted, then the job failed or was cancelled. SENT_UNCONFIRMED: every
 * byte was accepted, but the paper output is not confirmed.
 */
internal enum class PrintState { NOT_SENT, CANCELLED, PARTIAL_OR_UNCERTAIN, SENT_UNCONFIRMED }
