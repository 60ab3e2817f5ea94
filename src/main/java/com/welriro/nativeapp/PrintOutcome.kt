package com.welriro.nativeapp

/**
 * Result of one print job; message is shown to the operator as it stands.
 */
internal data class PrintOutcome(
    val state: PrintState,
    val bytesWritten: Int,
    val totalBytes: Int,
    val message: String,
)
