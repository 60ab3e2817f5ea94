/*
 * Checks HEVC parameter sets and merges them into one buffer; non-HEVC types and single-buffer
 * lists are returned as given.
 */
package com.welriro.nativeapp

internal object NativeHevcInitialization {
    // Joins separate Annex-B VPS, SPS and PPS buffers into a single
    // initialization buffer; other configurations pass through unchanged.
    fun normalize(mime: String?, units: List<ByteArray>): List<ByteArray> {
        if (mime != "video/hevc" || units.size <= 1) return units
        // Exactly three units, totalling at most 256 KiB, are accepted; any other count throws
        // IllegalArgumentException.
        require(units.size == 3 && units.sumOf { it.size.toLong() } <= 256L * 1024L) {
            "Unsupported HEVC parameter-set configuration."
        }
        val expectedNalType = intArrayOf(32, 33, 34)
        // Each unit needs a 00 00 00 01 start code, a clear forbidden bit, NAL type 32, 33, then
        // 34 by position, and a nonzero temporal-id field.
        require(units.withIndex().all { (index, unit) ->
            unit.size >= 6 &&
                unit[0].toInt() == 0 && unit[1].toInt() == 0 &&
                unit[2].toInt() == 0 && unit[3].toInt() == 1 &&
                (unit[4].toInt() and 0x80) == 0 &&
                ((unit[4].toInt() and 0x7e) shr 1) == expectedNalType[index] &&
                (unit[5].toInt() and 7) != 0
        }) { "HEVC parameter sets must be Annex-B VPS, SPS and PPS in order." }
        return listOf(units[0] + units[1] + units[2])
    }
}
