/*
 * Reads supported barcodes from a grayscale camera frame with ZXing. decode turns the frame by the
 * camera rotation and tries it upright; if that fails, it tries a further 90 degrees. Each attempt
 * feeds the full frame through a hybrid binarizer into one shared MultiFormatReader and hands the
 * result to NativeBarcodeRules. A code that ZXing reads but the rules reject therefore also counts
 * as a miss.
 */
package com.welriro.nativeapp

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

class NativeBarcodeDecoder {
    /**
     * The hints are set once and reused by decodeWithState. ALSO_INVERTED also tries light-on-dark
     * codes, and TRY_HARDER trades speed for accuracy.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to NativeBarcodeRules.supportedFormats.map { BarcodeFormat.valueOf(it) },
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.ALSO_INVERTED to true,
        ))
    }

    fun decode(frame: NativeLumaFrame, cameraRotation: Int = 0): NativeBarcodeValue? {
        val oriented = frame.rotated(cameraRotation)
        return try {
            // Retry a quarter turn further for codes held sideways.
            decodeUpright(oriented) ?: run {
                val rotated = oriented.rotated(90)
                try { decodeUpright(rotated) } finally { rotated.clear() }
            }
        } finally {
            // Only a frame this method created is cleared; the caller's frame is left as it was.
            if (oriented !== frame) oriented.clear()
        }
    }

    private fun decodeUpright(frame: NativeLumaFrame): NativeBarcodeValue? {
        // The crop window covers the whole frame, and false means no horizontal mirroring.
        val source = PlanarYUVLuminanceSource(frame.bytes, frame.width, frame.height, 0, 0, frame.width, frame.height, false)
        return try {
            val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            NativeBarcodeRules.parse(result.text, result.barcodeFormat.name)
        } catch (e: ReaderException) {
            null
        } finally {
            // Clears per-decode state so the next attempt starts fresh.
            reader.reset()
        }
    }
}
