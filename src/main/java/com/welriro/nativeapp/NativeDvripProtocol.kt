/*
 * Builds and parses DVRIP traffic. target turns a dvrip address into a host, port, channel and
 * stream, and command frames a JSON request behind a 20-byte little-endian header. read takes one
 * framed reply off a stream, and acknowledged checks that reply's message code, session, Ret value
 * and echoed SessionID. sofiaHash derives a short password string from an MD5 digest.
 */
package com.welriro.nativeapp

import java.io.InputStream
import java.math.BigDecimal
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.json.JSONObject

internal object NativeDvripProtocol {
    data class Target(val host: String, val port: Int, val channel: Int, val stream: String)
    data class Packet(val message: Int, val session: Long, val payload: ByteArray)

    /**
     * Upper bound on the payload length that read accepts, 4 MiB, so the header's length field
     * cannot ask for an unbounded allocation.
     */
    const val MAX_PACKET = 4 * 1024 * 1024

    fun target(address: String, expectedHost: String): Target {
        val endpoint: URI = NativeCameraRules.endpoint(address, setOf("dvrip"), expectedHost)
        require((endpoint.path ?: "") in setOf("", "/")) {
            "DVRIP accepts a device and channel, not a URL path."
        }
        val raw = endpoint.rawQuery ?: ""
        // Each query pair must be exactly one key and one value, with the key channel or subtype;
        // a bare key or a value containing '=' fails the size check.
        val pairs = raw.split('&').filter(String::isNotBlank).map {
            val parts = it.split('=')
            require(parts.size == 2 && parts[0] in setOf("channel", "subtype"))
            parts[0] to parts[1]
        }
        // Duplicates are rejected because toMap would otherwise silently keep only the last value.
        require(pairs.map { it.first }.toSet().size == pairs.size) {
            "Duplicate DVRIP channel option."
        }
        val options = pairs.toMap()
        // A missing channel defaults to 0, while a present non-numeric one throws; channel=3 gives
        // 3 and channel=x fails.
        val channel = options["channel"]?.toIntOrNull()
            ?: if (options.containsKey("channel")) {
                error("Invalid DVRIP channel.")
            } else {
                0
            }
        require(channel in 0..255) {
            "DVRIP channel must be between 1 and 256 in the setup screen."
        }
        // A missing subtype or 0 selects Main and 1 selects Extra1; any other value throws.
        val stream = when (options["subtype"]) {
            null, "0" -> "Main"
            "1" -> "Extra1"
            else -> error("Choose the DVRIP main or sub stream.")
        }
        return Target(
            host = endpoint.host,
            port = endpoint.port.takeIf { it >= 0 } ?: 34567,
            channel = channel,
            stream = stream,
        )
    }

    // Each output character is the sum of a digest byte pair, reduced over a 62-character alphabet.
    fun sofiaHash(password: String): String {
        val raw = password.toByteArray(Charsets.UTF_8)
        val digest = try {
            MessageDigest.getInstance("MD5").digest(raw)
        } finally {
            // The plaintext bytes are zeroed once hashed, even if hashing throws.
            raw.fill(0)
        }
        val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        return try {
            (0..7).joinToString("") { index ->
                val offset = index * 2
                // The 16 digest bytes form 8 unsigned pairs, giving 8 characters; for example 0xFF
                // + 0x01 = 256, 256 % 62 = 8, giving '8'.
                val value = (digest[offset].toInt() and 0xff) + (digest[offset + 1].toInt() and 0xff)
                alphabet[value % alphabet.length].toString()
            }
        } finally {
            digest.fill(0)
        }
    }

    fun command(message: Int, session: Long, sequence: Long, data: JSONObject): ByteArray {
        // The JSON text is sent with a trailing newline and NUL byte, and that size is what the
        // header's length field carries.
        val payload = data.toString().toByteArray(Charsets.UTF_8) + byteArrayOf(0x0A, 0x00)
        require(payload.size <= 64 * 1024 && message in 1..65535)
        // Header layout: 0xFF marker and three zero bytes, session at offset 4, sequence at 8, two
        // zero bytes at 12, message at 14 and payload length at 16; session and sequence keep only
        // their low 32 bits.
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
            .put(0xff.toByte()).put(ByteArray(3))
            .putInt(session.toInt()).putInt(sequence.toInt()).putShort(0)
            .putShort(message.toShort()).putInt(payload.size).array() + payload
    }

    private fun InputStream.readExact(size: Int): ByteArray {
        val output = ByteArray(size)
        var filled = 0
        // A single read may return fewer bytes than asked, so this loops until the buffer is full;
        // end of stream (-1) throws.
        while (filled < size) {
            val read = read(output, filled, size - filled)
            require(read > 0) { "DVRIP connection ended early." }
            filled += read
        }
        return output
    }

    fun read(input: InputStream): Packet {
        val header = input.readExact(20)
        require(
            header[0] == 0xff.toByte() &&
                header.sliceArray(1..3).all { it == 0.toByte() },
        ) {
            "Invalid DVRIP response header."
        }
        val view = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // The length is read unsigned, so a value with the high bit set becomes a large positive
        // number and fails the limit instead of going negative.
        val length = view.getInt(16).toUInt().toLong()
        require(length in 1..MAX_PACKET.toLong()) {
            "DVRIP packet exceeds the safety limit."
        }
        return Packet(
            message = view.getShort(14).toInt() and 0xffff,
            session = view.getInt(4).toUInt().toLong(),
            payload = input.readExact(length.toInt()),
        )
    }

    fun acknowledged(packet: Packet, message: Int, session: Long? = null) {
        require(
            packet.message == message &&
                (session == null || session == packet.session) &&
                packet.payload.size <= 64 * 1024,
        ) {
            "Unexpected DVRIP acknowledgement."
        }
        val reply = try {
            JSONObject(String(packet.payload, Charsets.UTF_8).trimEnd('\u0000', '\n'))
        } catch (e: Exception) {
            error("Invalid DVRIP acknowledgement.")
        }
        // Ret must equal 100 numerically; BigDecimal comparison accepts both 100 and 100.0, while
        // a string "100" fails.
        val ok = when (val value = reply.opt("Ret")) {
            is Number -> value.toString().toBigDecimalOrNull()?.compareTo(BigDecimal.valueOf(100)) == 0
            else -> false
        }
        require(ok) { "The recorder refused the account or video channel." }
        if (reply.has("SessionID")) {
            // SessionID is parsed as hex with an optional 0x prefix, so "0x0000000A" gives 10;
            // unparsable text gives null and fails the match.
            val returned = reply.optString("SessionID")
                .removePrefix("0x")
                .removePrefix("0X")
                .toLongOrNull(16)
            require(returned == packet.session) {
                "The recorder returned inconsistent session identity."
            }
        }
    }
}
