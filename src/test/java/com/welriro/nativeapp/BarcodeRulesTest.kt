/*
 * Checks which scanned values may reach a form. NativeBarcodeRules.parse returns a
 * NativeBarcodeValue for a well-formed value of a supported symbology and null for anything else,
 * and NativeBarcodeDecoder reads a drawn EAN-13 only when its check digit is right.
 */
package com.welriro.nativeapp

import com.google.zxing.oned.EAN13Writer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** What a scan may put into a form: NativeBarcodeRules and the decoder's formats. */
class BarcodeRulesTest {
    @Test
    fun onlyWellFormedValuesOfTheSupportedSymbologiesPass() {
        assertEquals(NativeBarcodeValue("4006381333931", "EAN_13"), NativeBarcodeRules.parse("4006381333931", "EAN_13"))
        assertEquals("01234565", NativeBarcodeRules.parse("01234565", "UPC_E")?.value)
        // The QR value is 4 + 2 + 1 + 249 = 256 UTF-16 units, because the emoji is a surrogate
        // pair, and it passes; the 257 plain characters below are refused.
        assertEquals("Tea \uD83C\uDF75 ${"x".repeat(249)}", NativeBarcodeRules.parse("Tea \uD83C\uDF75 ${"x".repeat(249)}", "QR_CODE")?.value)
        // Refused here: wrong lengths, a non-digit, escaped non-ASCII characters, an unsupported
        // or missing symbology, a blank, control and invisible format characters, a line separator
        // and an unpaired surrogate.
        listOf(
            "400638133393" to "EAN_13", "40063813339X1" to "EAN_13", "\u0664\u0660\u0660\u0666\u0663\u0668\u0661\u0663\u0663\u0663\u0669\u0663\u0661" to "EAN_13",
            "1234567" to "EAN_8", "04210000526" to "UPC_A", "4006381333931" to "PDF_417", "4006381333931" to null, " " to "CODE_128",
            "x".repeat(257) to "QR_CODE", "A\u0007B" to "CODE_128", "A\u001dB" to "CODE_128", "A\u200dB" to "QR_CODE", "A\u2028B" to "QR_CODE", "A\uD800" to "QR_CODE",
        ).forEach { (value, symbology) -> assertNull("$value / $symbology", NativeBarcodeRules.parse(value, symbology)) }
    }

    @Test
    fun anEan13WithAWrongCheckDigitIsNotReadWhileTheRightOneIsReadSideways() {
        val good = EAN13Writer().encode("4006381333931")
        // The check digit (modules 85-91) redrawn as a 2: the right-hand code of 2 is 1101100.
        val bad = good.copyOf().also { modules -> "1101100".forEachIndexed { i, bit -> modules[85 + i] = bit == '1' } }
        fun frame(modules: BooleanArray): NativeLumaFrame {
            // Each module is three pixels wide with a twelve-module quiet zone on each side, so
            // the 95 modules of an EAN-13 give (95 + 24) × 3 = 357 pixels. Dark modules become
            // luma 0 and every other pixel -1, which as a byte is 0xFF, the brightest value.
            val width = (modules.size + 24) * 3
            return NativeLumaFrame(width, 60, ByteArray(width * 60) { (it % width / 3 - 12).let { m -> if (m in modules.indices && modules[m]) 0 else -1 } })
        }
        // The camera reports frames a quarter turn off upright; the decoder turns them back.
        assertEquals(NativeBarcodeValue("4006381333931", "EAN_13"), NativeBarcodeDecoder().decode(frame(good).rotated(270), 90))
        assertNull(NativeBarcodeDecoder().decode(frame(bad).rotated(270), 90))
    }
}
