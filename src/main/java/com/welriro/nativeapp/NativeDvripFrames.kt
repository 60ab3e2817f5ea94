/*
 * Reassembles video frames from DVRIP media chunks. push appends each chunk to a buffer, emits
 * every complete frame found, and keeps the incomplete tail for the next call. Codec and fps come
 * from 0xFC/0xFE headers and also apply to later 0xFD frames, so one instance must serve exactly
 * one stream.
 */
package com.welriro.nativeapp

import java.nio.ByteBuffer
import java.nio.ByteOrder

class NativeDvripFrames {
    private var buffer = ByteArray(0)
    private var codec: String? = null
    private var fps = 25

    fun push(chunk: ByteArray): List<NativeDvripFrame> {
        // A chunk may be at most 4 MiB. The buffer may hold at most one maximal frame plus the
        // largest 16-byte header.
        require(chunk.size <= MAX_FRAME / 2 && buffer.size + chunk.size <= MAX_FRAME + 16) { "DVRIP media exceeds the safety limit." }
        buffer += chunk
        val output = ArrayList<NativeDvripFrame>()
        var cursor = 0
        // Eight bytes is the smallest header.
        while (buffer.size - cursor >= 8) {
            require(buffer[cursor] == 0.toByte() && buffer[cursor + 1] == 0.toByte() && buffer[cursor + 2] == 1.toByte()) {
                "Invalid DVRIP video framing."
            }
            val id = buffer[cursor + 3].toInt() and 0xFF
            require(id in setOf(0xFC, 0xFE, 0xFD, 0xFA, 0xF9)) { "Unsupported DVRIP media frame." }
            // 0xFC/0xFE take a 32-bit length at offset 12, 0xFD at offset 4, and 0xFA/0xF9 a
            // 16-bit length at offset 6. For example, bytes 10 00 give 16.
            val header = if (id in setOf(0xFC, 0xFE)) 16 else 8
            if (buffer.size - cursor < header) break
            val wrapped = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
            val length = if (id in setOf(0xFA, 0xF9)) wrapped.getShort(cursor + 6).toLong() and 0xFFFF else wrapped.getInt(cursor + if (header == 16) 12 else 4).toLong() and 0xFFFF_FFFFL
            require(length in 1..MAX_FRAME) { "DVRIP frame exceeds the safety limit." }
            if (buffer.size - cursor < header + length) break
            // 0xFA/0xF9 frames are only skipped over.
            if (id in setOf(0xFC, 0xFE, 0xFD)) {
                if (id != 0xFD) {
                    val detected = when (buffer[cursor + 4].toInt() and 0xFF) {
                        2, 18 -> "video/avc"
                        3, 19, 67, 83 -> "video/hevc"
                        else -> throw IllegalStateException("The DVRIP video codec is unsupported.")
                    }
                    require(codec == null || codec == detected) { "The recorder changed codec. Reconnect this channel." }
                    codec = detected
                    // Clamped, so 0 becomes 1 and 120 becomes 60.
                    fps = (buffer[cursor + 5].toInt() and 0xFF).coerceIn(1, 60)
                }
                // Frames that arrive before the first codec-bearing header are skipped.
                val current = codec
                if (current != null) {
                    val bytes = buffer.copyOfRange(cursor + header, cursor + header + length.toInt())
                    // The payload must begin with a 00 00 01 or 00 00 00 01 start code.
                    require(bytes.size >= 4 && bytes[0] == 0.toByte() && bytes[1] == 0.toByte() &&
                        (bytes[2] == 1.toByte() || (bytes[2] == 0.toByte() && bytes[3] == 1.toByte()))) { "The recorder did not provide Annex-B video." }
                    output += NativeDvripFrame(current, bytes, fps, id != 0xFD)
                }
            }
            cursor += header + length.toInt()
        }
        if (cursor > 0) buffer = buffer.copyOfRange(cursor, buffer.size)
        return output
    }

    companion object { const val MAX_FRAME = 8 * 1024 * 1024 }
}
