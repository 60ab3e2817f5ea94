/*
 * Holds one decoded frame with its codec, Annex-B bytes, frame rate and key-frame flag.
 */
package com.welriro.nativeapp

data class NativeDvripFrame(val codec: String, val bytes: ByteArray, val fps: Int, val keyFrame: Boolean)
