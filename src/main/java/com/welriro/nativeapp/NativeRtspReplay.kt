/*
 * Sits between an RTSP client and a recorder and turns playback of a fixed interval into replay
 * requests with absolute clock ranges, then maps the recorder's answers back onto a timeline that
 * starts at zero. output wraps the stream toward the recorder: it buffers client bytes, passes
 * interleaved '$' frames through unchanged, and sends each complete text message through request.
 * input wraps the stream from the recorder, splitting it into frames and responses and sending
 * each response through response. request and response share the requests table, position and
 * playConfirmed, so each request must pass through request before its response arrives, and media
 * is refused until a PLAY is confirmed.
 */
package com.welriro.nativeapp

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal class NativeRtspReplay(
    private val host: String,
    private val port: Int,
    val range: NativeCameraReplayRange
) {
    /**
     * Seconds after range.start asked for by the last accepted PLAY; volatile so the value written
     * in request is seen where response reads it, even on another thread.
     */
    @Volatile
    private var position = 0.0

    /**
     * Set only after a PLAY 200 response whose clock range checked out; input refuses interleaved
     * frames while it is false.
     */
    @Volatile
    internal var playConfirmed = false

    /**
     * Outstanding requests, keyed by CSeq and holding the method; request adds an entry and the
     * matching response removes it.
     */
    private val requests = ConcurrentHashMap<String, String>()

    /**
     * Validates one complete client request and rewrites it for the recorder; the request URI must
     * pass uri as an absolute address.
     */
    fun request(bytes: ByteArray): ByteArray {
        val parsed = parse(bytes)
        val parts = parsed.startLine.split(' ')
        require(parts.size == 3 && parts[2] == "RTSP/1.0") { "Invalid RTSP replay request." }
        uri(parts[1])
        val sequence = parsed.headers.singleOrNull { it.first.equals("CSeq", true) }?.second
            ?: error("Missing replay request sequence.")
        // The checks short-circuit, so a CSeq is recorded only once it proves numeric and fewer
        // than 32 are outstanding; reusing an outstanding CSeq fails putIfAbsent.
        require(sequence.toLongOrNull() != null && requests.size < 32 && requests.putIfAbsent(sequence, parts[0]) == null) { "Invalid replay request sequence." }
        if (parts[0] == "SETUP") {
            parsed.headers.removeAll { it.first.equals("Require", true) }
            parsed.headers.add("Require" to "onvif-replay")
        }
        if (parts[0] == "PLAY") {
            val source = parsed.headers.firstOrNull { it.first.equals("Range", true) }?.second.orEmpty()
            // Only the npt start is used, since the recorder is always asked to play to range.end;
            // "npt=12.5-" gives requested 12.5.
            val npt = Regex("""npt=([0-9]+(?:\.[0-9]+)?)-(?:[0-9]+(?:\.[0-9]+)?)?""").matchEntire(source)
                ?: error("Unsupported recorded playback range.")
            val requested = npt.groupValues[1].toDouble()
            require(requested.isFinite() && requested >= 0.0 && requested < range.seconds) { "Seek is outside the selected recording interval." }
            position = requested
            // 12.5 seconds becomes range.start plus 12,500 ms; the clock formatter prints whole
            // seconds, so the .5 is dropped from the header sent upstream.
            val start = range.start.plusMillis((requested * 1000).toLong())
            // Client values for these headers are removed first so exactly one replay set is sent.
            parsed.headers.removeAll {
                it.first.equals("Range", true) || it.first.equals("Require", true) ||
                    it.first.equals("Rate-Control", true) || it.first.equals("Scale", true)
            }
            parsed.headers.addAll(
                listOf(
                    "Require" to "onvif-replay",
                    "Range" to "clock=${clock.format(start)}-${clock.format(range.end)}",
                    "Rate-Control" to "yes",
                    "Scale" to "1.0",
                    "Immediate" to "yes"
                )
            )
        }
        return encode(parsed)
    }

    /**
     * Validates one complete recorder response, checks each address it names, and pairs it with
     * its request by CSeq before rewriting it for the client.
     */
    fun response(bytes: ByteArray): ByteArray {
        // Accepts whole-second UTC times with an optional fraction of up to nine digits after a
        // point, ending in Z.
        fun parseClock(value: String): Instant {
            val formatter = DateTimeFormatterBuilder()
                .appendPattern("yyyyMMdd'T'HHmmss")
                .optionalStart()
                .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
                .optionalEnd()
                .appendLiteral('Z')
                .toFormatter(Locale.ROOT)
            return LocalDateTime.parse(value, formatter).toInstant(ZoneOffset.UTC)
        }

        val parsed = parse(bytes)
        require(Regex("""RTSP/1\.0 [1-5][0-9]{2}( .*)?""").matches(parsed.startLine)) { "Invalid replay response." }
        // The regex guarantees three digits at offsets 9 to 11, so "RTSP/1.0 200 OK" yields 200.
        val status = parsed.startLine.substring(9, 12).toInt()
        require(status !in 300 until 400) { "Recorder replay redirects are refused." }
        parsed.headers.filter { it.first.lowercase(Locale.ROOT) in setOf("content-base", "content-location", "location") }
            .forEach { uri(it.second) }
        // Each comma-separated RTP-Info entry may carry a url= parameter, which must also pass uri
        // as an absolute address.
        parsed.headers.firstOrNull { it.first.equals("RTP-Info", true) }?.second?.split(',')?.forEach { entry ->
            entry.split(';').firstOrNull { it.startsWith("url=", true) }?.let { uri(it.substringAfter('=')) }
        }
        val sequence = parsed.headers.singleOrNull { it.first.equals("CSeq", true) }?.second
            ?: error("Missing replay response sequence.")
        // Removing the entry allows one response per request; a second response with the same CSeq
        // fails.
        val expected = requests.remove(sequence) ?: error("Unexpected replay response sequence.")
        // Only a successful PLAY must confirm the time; other responses skip this block.
        if (expected == "PLAY" && parsed.startLine.substring(9, 12) == "200") {
            val returned = parsed.headers.firstOrNull { it.first.equals("Range", true) }?.second.orEmpty()
            val match = Regex("""clock=([0-9]{8}T[0-9]{6}(?:\.[0-9]{1,9})?Z)-([0-9]{8}T[0-9]{6}(?:\.[0-9]{1,9})?Z)?""").matchEntire(returned)
                ?: error("The recorder did not confirm the requested archive time. Recorded playback was stopped.")
            val confirmed = parseClock(match.groupValues[1])
            val requested = range.start.plusMillis((position * 1000).toLong())
            // The recorder's start must lie within 5,000 ms of range.start plus position, which
            // also covers the fraction the request dropped.
            require(kotlin.math.abs(Duration.between(requested, confirmed).toMillis()) <= 5_000) { "The recorder returned a different archive time. Playback was stopped." }
            if (match.groupValues[2].isNotBlank()) {
                val confirmedEnd = parseClock(match.groupValues[2])
                // An end, when given, must follow the start and not pass range.end by more than 5
                // seconds.
                require(confirmedEnd > confirmed && !confirmedEnd.isAfter(range.end.plusSeconds(5))) { "The recorder returned an unsafe archive interval." }
            }
            parsed.headers.removeAll { it.first.equals("Range", true) }
            // The client sees time relative to range.start: position 12.5 with range.seconds 600
            // becomes "npt=12.500-600.000".
            parsed.headers.add("Range" to "npt=" + number(position) + "-" + number(range.seconds))
            playConfirmed = true
        }
        val contentType = parsed.headers.firstOrNull { it.first.equals("Content-Type", true) }?.second.orEmpty()
        if (contentType.startsWith("application/sdp", true) && parsed.body.isNotEmpty()) {
            val sdp = String(parsed.body, Charsets.UTF_8)
            require(sdp.length <= MAX_MESSAGE && '\u0000' !in sdp) { "Invalid replay session description." }
            // Blank lines are dropped, and every line is rejoined with CRLF below.
            val lines = sdp.split(Regex("""\r?\n""")).filter(String::isNotEmpty).toMutableList()
            // Control attributes may be relative, such as "trackID=1", and are then checked by
            // shape only.
            lines.filter { it.startsWith("a=control:") }.forEach { uri(it.substringAfter("a=control:"), allowRelative = true) }
            lines.removeAll { it.startsWith("a=range:") }
            // Placing a=range before the first m= line makes it session-level; with no media
            // section it goes last.
            val insertAt = lines.indexOfFirst { it.startsWith("m=") }.let { if (it < 0) lines.size else it }
            lines.add(insertAt, "a=range:npt=0.000-${number(range.seconds)}")
            // encode gets the new body so Content-Length matches the rewritten description.
            return encode(parsed, lines.joinToString("\r\n").plus("\r\n").toByteArray(Charsets.UTF_8))
        }
        return encode(parsed)
    }

    /**
     * Each refill loads one whole interleaved frame or one validated response into pending, and
     * reads are served from it.
     */
    fun input(upstream: InputStream): InputStream = object : InputStream() {
        private var pending = ByteArrayInputStream(ByteArray(0))

        private fun refill(): Boolean {
            // Throws instead of returning a short array when the stream ends before count bytes
            // arrive.
            fun readExact(stream: InputStream, count: Int): ByteArray {
                require(count in 0..MAX_MESSAGE)
                val data = ByteArray(count)
                var offset = 0
                while (offset < count) {
                    val read = stream.read(data, offset, count - offset)
                    require(read > 0) { "Replay response ended early." }
                    offset += read
                }
                return data
            }

            val first = upstream.read()
            if (first < 0) return false
            val message = if (first == '$'.code) {
                check(playConfirmed) { "Recorder media arrived before the requested archive time was confirmed." }
                // Interleaved frame: '$', channel, 16-bit payload length
                val header = readExact(upstream, 3)
                // The two length bytes are big-endian, so 0x01 0x2C give a 300-byte payload.
                byteArrayOf('$'.code.toByte()) + header + readExact(upstream, ((header[1].toInt() and 0xff) shl 8) + (header[2].toInt() and 0xff))
            } else {
                val ordinary = ByteArrayOutputStream().apply { write(first) }
                // Read until the blank line (CRLF CRLF) that ends the headers
                var marker = first.toLong() and 0xffffffff
                // marker holds the last four bytes read, so the loop stops at CR LF CR LF; the
                // header block is capped at 32 KiB.
                while (marker != 0x0d0a0d0a.toLong()) {
                    require(ordinary.size() < 32 * 1024)
                    val next = upstream.read()
                    require(next >= 0)
                    ordinary.write(next)
                    marker = ((marker shl 8) or next.toLong()) and 0xffffffff
                }
                // Content-Length is read here only to know how many body bytes to fetch; parse
                // checks it again.
                val lengths = String(ordinary.toByteArray(), Charsets.ISO_8859_1).split("\r\n")
                    .filter { it.startsWith("Content-Length:", true) }
                require(lengths.size <= 1)
                val bodyLength = lengths.firstOrNull()?.substringAfter(':')?.trim()
                    ?.let { it.toIntOrNull() ?: error("Invalid RTSP content length.") } ?: 0
                // Headers plus body then stay within MAX_MESSAGE, the limit parse enforces.
                require(bodyLength in 0..MAX_MESSAGE - 32 * 1024)
                response(ordinary.toByteArray() + readExact(upstream, bodyLength))
            }
            pending = ByteArrayInputStream(message)
            return true
        }

        override fun read(): Int {
            // End of stream at a message boundary ends this stream; an end inside a message throws
            // from readExact or the header loop.
            if (pending.available() == 0 && !refill()) return -1
            return pending.read()
        }

        override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (pending.available() == 0 && !refill()) return -1
            // Returns at most what remains of the current message, so callers may get fewer bytes
            // than asked for.
            return pending.read(bytes, offset, length)
        }
    }

    fun output(upstream: OutputStream): OutputStream = object : OutputStream() {
        private val buffer = ByteArrayOutputStream()
        override fun write(byte: Int) = write(byteArrayOf(byte.toByte()))
        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            // Bytes not yet forwarded are capped at MAX_MESSAGE.
            require(buffer.size() + length <= MAX_MESSAGE)
            buffer.write(bytes, offset, length)
            drain()
        }

        // Forwards each complete message at the front of the buffer and keeps a partial tail for
        // later writes.
        private fun drain() {
            while (buffer.size() > 0) {
                val data = buffer.toByteArray()
                val end = if (data[0] == '$'.code.toByte()) {
                    if (data.size < 4) return
                    val frameEnd = 4 + ((data[2].toInt() and 0xff) shl 8) + (data[3].toInt() and 0xff)
                    // A frame is written only once all 4 + length bytes are here; length bytes
                    // 0x00 0x10 need 20 bytes.
                    if (data.size < frameEnd) return
                    upstream.write(data, 0, frameEnd)
                    frameEnd
                } else {
                    val text = String(data, Charsets.ISO_8859_1)
                    val headerEnd = text.indexOf("\r\n\r\n")
                    if (headerEnd < 0) {
                        // An unfinished header block may grow only to 32 KiB.
                        require(data.size < 32 * 1024)
                        return
                    }
                    val contentLengths = text.substring(0, headerEnd).split("\r\n")
                        .filter { it.startsWith("Content-Length:", true) }
                    require(contentLengths.size <= 1)
                    val requestBody = contentLengths.firstOrNull()?.substringAfter(':')?.trim()
                        ?.let { it.toIntOrNull() ?: error("Invalid RTSP content length.") } ?: 0
                    require(requestBody in 0..MAX_MESSAGE - 32 * 1024)
                    // Headers ending at index 100 with Content-Length 20 give 124 bytes: 100, plus
                    // 4 for CRLF CRLF, plus the body.
                    val messageEnd = headerEnd + 4 + requestBody
                    if (data.size < messageEnd) return
                    val message = data.copyOf(messageEnd)
                    upstream.write(request(message))
                    messageEnd
                }
                // Only the bytes after the forwarded message are kept, and the loop retries in
                // case another whole message is already buffered.
                buffer.reset()
                buffer.write(data, end, data.size - end)
            }
        }

        override fun flush() {
            drain(); upstream.flush()
        }
    }

    /**
     * Headers stay an ordered mutable list so request and response can edit them before encode.
     */
    private data class Message(val startLine: String, val headers: MutableList<Pair<String, String>>, val body: ByteArray)

    /**
     * Rejects folded header lines, non-token names, control characters in values, repeats of
     * address, range or length headers, and a body whose size differs from Content-Length.
     */
    private fun parse(bytes: ByteArray): Message {
        require(bytes.size <= MAX_MESSAGE) { "RTSP replay message exceeds the safety limit." }
        val text = String(bytes, Charsets.ISO_8859_1)
        val split = text.indexOf("\r\n\r\n")
        /**
         * A split of at least 1 rejects an empty start line.
         */
        require(split in 1..32 * 1024) { "Invalid RTSP replay headers." }
        val lines = text.substring(0, split).split("\r\n")
        require(lines.size <= 100 && lines.first().length <= 4 * 1024)
        val headers = lines.drop(1).map {
            require(it.contains(':') && !it.startsWith(' ') && !it.startsWith('\t'))
            val key = it.substringBefore(':')
            val value = it.substringAfter(':').trim()
            require(Regex("[A-Za-z0-9-]+").matches(key) && value.all { ch -> ch >= ' ' && ch != '\u007f' })
            key to value
        }.toMutableList()
        listOf("Content-Length", "Content-Base", "Content-Location", "Location", "Range").forEach { name ->
            require(headers.count { it.first.equals(name, true) } <= 1) { "Ambiguous RTSP replay headers." }
        }
        val body = bytes.copyOfRange(split + 4, bytes.size)
        val declared = headers.firstOrNull { it.first.equals("Content-Length", true) }?.second
            ?.let { it.toIntOrNull() ?: error("Invalid RTSP content length.") } ?: 0
        require(declared == body.size) { "Invalid RTSP replay body length." }
        return Message(lines.first(), headers, body)
    }

    /**
     * Replaces any Content-Length with the real body size; for an empty body, "Content-Length: 0"
     * is written only if the message had the header.
     */
    private fun encode(message: Message, body: ByteArray = message.body): ByteArray {
        val headers = message.headers.filterNot { it.first.equals("Content-Length", true) }.toMutableList()
        if (body.isEmpty() && message.headers.any { it.first.equals("Content-Length", true) }) headers.add("Content-Length" to "0")
        if (body.isNotEmpty()) headers.add("Content-Length" to body.size.toString())
        val head = message.startLine + "\r\n" + headers.joinToString("") { "${it.first}: ${it.second}\r\n" } + "\r\n"
        return head.toByteArray(Charsets.ISO_8859_1) + body
    }

    /**
     * Relative SDP control values are checked by shape only; every other value must pass
     * NativeCameraRules.endpoint for the rtsp scheme and host, on the recorder's port.
     */
    private fun uri(value: String, allowRelative: Boolean = false) {
        if (allowRelative && (value == "*" || "://" !in value)) {
            require(value.isNotBlank() && !value.startsWith("//") && ".." !in value && '\\' !in value && '@' !in value && value.all { it >= '!' }) { "Unsafe RTSP replay control address." }
            return
        }
        val endpoint = NativeCameraRules.endpoint(value, setOf("rtsp"), host)
        // A negative port counts as 554, the standard RTSP port.
        require((endpoint.port.takeIf { it >= 0 } ?: 554) == port) { "Replay control changed the recorder port." }
    }

    /**
     * Locale.ROOT keeps a point as separator, so 600.0 prints as "600.000".
     */
    private fun number(value: Double) = String.format(Locale.ROOT, "%.3f", value)

    companion object {
        // Cap on a whole message in bytes, of which headers may use 32 KiB.
        const val MAX_MESSAGE = 1024 * 1024
        // Whole-second UTC clock time ending in Z, used for the Range sent to the recorder.
        private val clock = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT).withZone(ZoneOffset.UTC)
    }
}
