// Stands in for a camera's RTSP server on 127.0.0.1: live H.264 at /live/<profile> and ONVIF
// Profile G replay at /replay/<recording> (Require: onvif-replay, Range: clock=), RTP interleaved
// on the RTSP connection (RFC 6184 single NAL units and FU-A), MD5 Digest as RFC 2069 without qop.
package standin

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class StandInRtsp(
    private val user: String,
    private val password: String,
    private val archiveStart: Instant,
    private val archiveEnd: Instant,
) : Closeable {
    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    /** Each request as it arrived: request line and headers. */
    val requests = CopyOnWriteArrayList<String>()
    /** Frames sent to players so far. */
    @Volatile var framesSent = 0

    init {
        thread(isDaemon = true, name = "stand-in-rtsp") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use(::serve) }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val session = UUID.randomUUID().toString().take(8).uppercase()
        var streaming: Thread? = null
        val playing = java.util.concurrent.atomic.AtomicBoolean(false)
        try {
            while (true) {
                val head = head(input) ?: break
                requests += head
                val lines = head.split("\r\n")
                val (method, uri, version) = lines[0].split(' ').also { require(it.size == 3) }
                val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                val cseq = headers["cseq"] ?: break
                val path = URI(uri).path.trimEnd('/')
                fun reply(status: String, fields: List<Pair<String, String>> = emptyList(), body: String = "") {
                    val text = "$version $status\r\nCSeq: $cseq\r\n" + fields.joinToString("") { "${it.first}: ${it.second}\r\n" } +
                        (if (body.isEmpty()) "" else "Content-Length: ${body.toByteArray().size}\r\n") + "\r\n" + body
                    synchronized(output) { output.write(text.toByteArray()); output.flush() }
                }
                if (method != "OPTIONS" && !authorized(headers["authorization"], method, uri, nonce)) {
                    reply("401 Unauthorized", listOf("WWW-Authenticate" to "Digest realm=\"${StandInCamera.REALM}\", nonce=\"$nonce\""))
                    continue
                }
                val live = path.removePrefix("/live/").takeIf { it != path }?.substringBefore('/')
                val replay = path.removePrefix("/replay/").takeIf { it != path }?.substringBefore('/')
                if ((live == null || live !in StandInCamera.PROFILES) && replay != StandInCamera.RECORDING && method != "OPTIONS") {
                    reply("404 Not Found"); continue
                }
                if (replay != null && method in setOf("SETUP", "PLAY") && headers["require"] != "onvif-replay") {
                    reply("551 Option not supported", listOf("Unsupported" to (headers["require"] ?: "")))
                    continue
                }
                val base = "rtsp://127.0.0.1:$port/${if (live != null) "live/$live" else "replay/$replay"}"
                // SETUP always answers RTP/AVP/TCP interleaved on channels 0-1, whatever Transport
                // the client asks for; under RTSP the server picks from the client's offer, so a
                // client that offers only UDP still gets TCP here.
                when (method) {
                    "OPTIONS" -> reply("200 OK", listOf("Public" to "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN"))
                    "DESCRIBE" -> {
                        val (sps, pps) = StandInVideo.units(StandInVideo().frame(Instant.now()).first).take(2)
                        val sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Stand-in camera\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n" +
                            "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id=" +
                            sps.copyOfRange(1, 4).joinToString("") { "%02x".format(it) } + ";sprop-parameter-sets=" +
                            Base64.getEncoder().encodeToString(sps) + "," + Base64.getEncoder().encodeToString(pps) + "\r\na=control:trackID=1\r\n"
                        reply("200 OK", listOf("Content-Base" to "$base/", "Content-Type" to "application/sdp"), sdp)
                    }
                    "SETUP" -> reply("200 OK", listOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=0-1", "Session" to "$session;timeout=60"))
                    "PLAY" -> {
                        if (headers["session"] != session) { reply("454 Session Not Found"); continue }
                        val from: Instant
                        val until: Instant?
                        if (replay != null) {
                            // Only a closed clock range in whole seconds matches, while ONVIF
                            // replay also allows fractional seconds and an open end such as
                            // "clock=…Z-", which here get 457 Invalid Range.
                            val range = Regex("clock=(\\d{8}T\\d{6})Z-(\\d{8}T\\d{6})Z").matchEntire(headers["range"].orEmpty())
                            if (range == null) { reply("457 Invalid Range"); continue }
                            from = maxOf(archiveStart, clock(range.groupValues[1]))
                            until = minOf(archiveEnd, clock(range.groupValues[2]))
                            if (from >= until) { reply("457 Invalid Range"); continue }
                            reply("200 OK", listOf("Session" to session, "Range" to "clock=${CLOCK.format(from)}-${CLOCK.format(until)}", "RTP-Info" to "url=$base/trackID=1;seq=0;rtptime=0"))
                        } else {
                            from = Instant.now()
                            until = null
                            reply("200 OK", listOf("Session" to session, "Range" to "npt=0.000-", "RTP-Info" to "url=$base/trackID=1;seq=0;rtptime=0"))
                        }
                        playing.set(true)
                        streaming = thread(isDaemon = true) { runCatching { stream(output, from, until, playing::get) } }
                    }
                    "TEARDOWN" -> { playing.set(false); reply("200 OK"); break }
                    else -> reply("405 Method Not Allowed")
                }
            }
        } finally {
            playing.set(false)
            streaming?.join(2_000)
        }
    }

    /** Sends ten frames a second as RTP until stopped, or until the recorded interval ends. */
    private fun stream(output: OutputStream, from: Instant, until: Instant?, playing: () -> Boolean) {
        val video = StandInVideo()
        var sequence = 0
        var index = 0L
        // Replay always runs at real time, ten frames a second, and ignores any Rate-Control or
        // Scale header, which ONVIF replay uses to ask for delivery faster than real time.
        while (playing()) {
            val at = from.plusMillis(index * 100)
            if (until != null && at >= until) break
            val units = StandInVideo.units(video.frame(at).first)
            val timestamp = (index * 9_000).toInt()
            units.forEachIndexed { unit, nal ->
                val last = unit == units.lastIndex
                val packets = if (nal.size <= 1_200) listOf(nal) else (1 until nal.size step 1_200).map { offset ->
                    val end = minOf(nal.size, offset + 1_200)
                    val fu = (nal[0].toInt() and 0x1f) or (if (offset == 1) 0x80 else 0) or (if (end == nal.size) 0x40 else 0)
                    byteArrayOf(((nal[0].toInt() and 0xe0) or 28).toByte(), fu.toByte()) + nal.copyOfRange(offset, end)
                }
                packets.forEachIndexed { slot, payload ->
                    val marker = last && slot == packets.lastIndex
                    // The packets carry no ONVIF replay RTP header extension, which the ONVIF
                    // streaming specification puts on replayed packets to give each frame's
                    // recorded time; only the RTP timestamp marks time here.
                    val rtp = ByteBuffer.allocate(12 + payload.size).put(0x80.toByte()).put((96 or if (marker) 0x80 else 0).toByte())
                        .putShort((sequence++).toShort()).putInt(timestamp).putInt(0x5354414e).put(payload).array()
                    val frame = byteArrayOf('$'.code.toByte(), 0, (rtp.size shr 8).toByte(), rtp.size.toByte()) + rtp
                    synchronized(output) { output.write(frame); output.flush() }
                }
            }
            framesSent++
            index++
            Thread.sleep(100)
        }
    }

    private fun authorized(header: String?, method: String, uri: String, nonce: String): Boolean {
        if (header == null || !header.startsWith("Digest ")) return false
        val fields = Regex("""(\w+)="([^"]*)"""").findAll(header).associate { it.groupValues[1] to it.groupValues[2] }
        return fields["username"] == user && fields["nonce"] == nonce && fields["uri"] == uri &&
            fields["response"] == StandInCamera.md5("${StandInCamera.md5("$user:${StandInCamera.REALM}:$password")}:$nonce:${StandInCamera.md5("$method:$uri")}")
    }

    private fun head(input: InputStream): String? {
        val bytes = ByteArrayOutputStream()
        while (!bytes.toString(Charsets.ISO_8859_1.name()).endsWith("\r\n\r\n")) {
            val next = input.read()
            if (next < 0) return null
            bytes.write(next)
        }
        return bytes.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r\n\r\n")
    }

    private fun clock(value: String): Instant = java.time.LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).toInstant(ZoneOffset.UTC)

    override fun close() = server.close()

    private companion object {
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
    }
}
