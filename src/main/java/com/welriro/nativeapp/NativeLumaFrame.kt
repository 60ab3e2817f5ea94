/*
 * Stores an 8-bit luminance image as one byte per pixel in row-major order, and checks its size
 * when it is built. New frames come from copying a cropped region out of a strided camera plane,
 * or from rotating an existing frame by quarter turns. The constructor keeps the array it is
 * given, and rotated(0) returns the same instance, so clear() on either one empties both.
 */
package com.welriro.nativeapp

import java.nio.ByteBuffer

class NativeLumaFrame(
    val width: Int,
    val height: Int,
    val bytes: ByteArray
) {
    init {
        // The products are computed as Long, so oversized dimensions fail this check instead of
        // wrapping around in Int.
        require(
            width > 0 &&
                height > 0 &&
                width.toLong() * height <= MAX_PIXELS &&
                bytes.size.toLong() == width.toLong() * height
        )
    }

    fun rotated(degrees: Int): NativeLumaFrame {
        require(degrees in setOf(0, 90, 180, 270))
        if (degrees == 0) return this
        val outputWidth = if (degrees == 180) width else height
        val outputHeight = if (degrees == 180) height else width
        val output = ByteArray(bytes.size)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Each source pixel goes straight to its output index. For a 3×2 frame turned 90,
                // outputWidth is 2, so pixel (0, 0) lands at 0·2 + 1 = 1, the top-right corner:
                // the turn is clockwise.
                val outputIndex = when (degrees) {
                    90 -> x * outputWidth + (height - 1 - y)
                    180 -> (height - 1 - y) * outputWidth + width - 1 - x
                    else -> (width - 1 - x) * outputWidth + y
                }
                output[outputIndex] = bytes[y * width + x]
            }
        }
        return NativeLumaFrame(outputWidth, outputHeight, output)
    }

    fun clear() {
        bytes.fill(0)
    }

    companion object {
        const val MAX_PIXELS = 4_194_304

        fun fromYPlane(
            buffer: ByteBuffer,
            width: Int,
            height: Int,
            rowStride: Int,
            pixelStride: Int,
            cropLeft: Int = 0,
            cropTop: Int = 0,
            cropRight: Int = width,
            cropBottom: Int = height
        ): NativeLumaFrame {
            require(
                width > 0 &&
                    height > 0 &&
                    width.toLong() * height <= MAX_PIXELS
            ) { "Camera frame is too large." }
            require(pixelStride > 0 && rowStride > 0)
            // A row of width samples must fit in rowStride; for example, width 4 with pixelStride
            // 2 needs a rowStride of at least 7.
            require((width - 1).toLong() * pixelStride + 1L <= rowStride)
            require(
                cropLeft in 0 until width &&
                    cropTop in 0 until height &&
                    cropLeft + 1 <= cropRight &&
                    cropRight <= width &&
                    cropTop + 1 <= cropBottom &&
                    cropBottom <= height
            )
            val start = buffer.position().toLong()
            // The last crop sample has the largest offset, so this one check covers every read and
            // keeps each offset below an Int limit.
            require(
                start +
                    (cropBottom - 1).toLong() * rowStride +
                    (cropRight - 1).toLong() * pixelStride < buffer.limit()
            ) { "Camera luminance plane is incomplete." }
            val cropWidth = cropRight - cropLeft
            val cropHeight = cropBottom - cropTop
            val bytes = ByteArray(cropWidth * cropHeight)
            // Absolute gets on a duplicate leave the caller's position unchanged, and every offset
            // is measured from that position.
            val source = buffer.duplicate()
            var index = 0
            for (y in cropTop until cropBottom) {
                for (x in cropLeft until cropRight) {
                    bytes[index++] = source.get(
                        (start + y.toLong() * rowStride + x.toLong() * pixelStride).toInt()
                    )
                }
            }
            return NativeLumaFrame(cropWidth, cropHeight, bytes)
        }
    }
}
