/*
 * Decides whether a scanned string and its ZXing format name are accepted as a barcode value. It
 * rejects unknown formats, blank or over-long text, and text containing unpaired surrogates or
 * control, format, line-separator or paragraph-separator characters. It then requires the four
 * retail formats to be ASCII digits of their fixed length.
 */
package com.welriro.nativeapp

object NativeBarcodeRules {
    const val MAX_LENGTH = 256
    val supportedFormats = setOf("EAN_13", "EAN_8", "UPC_A", "UPC_E", "CODE_128", "QR_CODE")

    fun parse(value: String?, symbology: String?): NativeBarcodeValue? {
        // The length counts UTF-16 units, so the 256 cap applies to chars, not code points.
        if (value == null || symbology !in supportedFormats || value.isBlank() || value.length > MAX_LENGTH) return null
        var offset = 0
        while (offset < value.length) {
            val ch = value[offset]
            // Reject unpaired surrogates.
            if (Character.isLowSurrogate(ch)) return null
            if (Character.isHighSurrogate(ch) && (offset + 1 == value.length || !Character.isLowSurrogate(value[offset + 1]))) return null
            val code = Character.codePointAt(value, offset)
            val type = Character.getType(code)
            // FORMAT covers invisible characters such as zero-width joiners and direction marks.
            if (Character.isISOControl(code) || type == Character.FORMAT.toInt() || type == Character.LINE_SEPARATOR.toInt() || type == Character.PARAGRAPH_SEPARATOR.toInt()) return null
            offset += Character.charCount(code)
        }
        val retailLength = when (symbology) {
            "EAN_13" -> 13
            "EAN_8" -> 8
            "UPC_A" -> 12
            "UPC_E" -> 8
            else -> null
        }
        // For example, an 8-digit value tagged EAN_13 fails because 8 is not 13. CODE_128 and
        // QR_CODE accept any text that passed the loop.
        if (retailLength != null && (value.length != retailLength || value.any { it !in '0'..'9' })) return null
        // symbology cannot be null here, because null is not in supportedFormats.
        return NativeBarcodeValue(value, symbology!!)
    }
}
