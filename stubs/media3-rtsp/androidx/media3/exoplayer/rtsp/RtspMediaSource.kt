// Stands in for androidx.media3:media3-exoplayer-rtsp's RtspMediaSource, which is not served here:
// only the members NativeCameraPlayer calls. It plays the first H.264 or H.265 video track of an
// RTSP session with RTP interleaved on the one TCP connection the given socket factory opens
// (OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN), answering a 401 with Basic or MD5 Digest from the
// address's user-info, which never appears in a request line.
package androidx.media3.exoplayer.rtsp

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.Util
import androidx.media3.container.NalUnitUtil
import androidx.media3.datasource.TransferListener
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlin.concurrent.thread

/**
 * One daemon thread per period sends each request and reads its reply and the interleaved RTP from
 * the same socket, so requests after PLAY share the reader with media. The library's source can
 * also carry RTP over UDP, play audio and several tracks at once, and seek, but this one plays a
 * single video track and never seeks.
 */
class RtspMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val socketFactory: SocketFactory,
    private val userAgent: String,
    private val timeoutMs: Long,
) : BaseMediaSource() {
    class Factory {
        private var socketFactory: SocketFactory = SocketFactory.getDefault()
        /**
         * A fixed string, whereas the library's default carries the version of the media3 build in
         * use.
         */
        private var userAgent = "AndroidXMedia3/1.5.1"
        private var timeoutMs = 8_000L

        /** RTP always travels on the RTSP connection here. */
        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory = this
        fun setTimeoutMs(timeoutMs: Long): Factory = apply { this.timeoutMs = timeoutMs }
        fun setSocketFactory(socketFactory: SocketFactory): Factory = apply { this.socketFactory = socketFactory }
        /**
         * Ignored: nothing is logged, while the library logs each RTSP message when this is on.
         */
        fun setDebugLoggingEnabled(debugLoggingEnabled: Boolean): Factory = this
        fun setUserAgent(userAgent: String): Factory = apply { this.userAgent = userAgent }
        fun createMediaSource(mediaItem: MediaItem): RtspMediaSource = RtspMediaSource(mediaItem, socketFactory, userAgent, timeoutMs)
    }

    override fun getMediaItem(): MediaItem = mediaItem
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) =
        refreshSourceInfo(SinglePeriodTimeline(C.TIME_UNSET, false, true, false, null, mediaItem))
    override fun maybeThrowSourceInfoRefreshError() = Unit
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod = Session(allocator)
    override fun releasePeriod(mediaPeriod: MediaPeriod) = (mediaPeriod as Session).release()
    override fun releaseSourceInternal() = Unit

    private class Response(val status: Int, val headers: Map<String, String>, val body: String)

    private inner class Session(allocator: Allocator) : MediaPeriod, SampleStream {
        private val queue = SampleQueue.createWithoutDrm(allocator)
        private val handler = Util.createHandlerForCurrentLooper()
        private val selected = CountDownLatch(1)
        private var tracks = TrackGroupArray.EMPTY
        @Volatile private var error: IOException? = null
        @Volatile private var ended = false
        @Volatile private var released = false
        @Volatile private var socket: Socket? = null
        private var sequence = 0
        private var authorization: ((String, String) -> String)? = null
        private var sessionId: String? = null
        private var url = ""
        private var startUs = 0L

        override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
            startUs = positionUs
            thread(name = "rtsp-stand-in", isDaemon = true) {
                try {
                    run(callback)
                } catch (e: Exception) {
                    if (!released) error = e as? IOException ?: IOException(e)
                } finally {
                    ended = true
                }
            }
        }

        private fun run(callback: MediaPeriod.Callback) {
            val target = URI(mediaItem.localConfiguration!!.uri.toString())
            val port = if (target.port < 0) 554 else target.port
            url = "rtsp://${target.host}:$port${target.rawPath.orEmpty()}${target.rawQuery?.let { "?$it" }.orEmpty()}"
            val credentials = target.rawUserInfo?.split(':', limit = 2)?.map(Uri::decode)
            val connection = socketFactory.createSocket(target.host, port).also { socket = it }
            // The timeout becomes a socket read timeout, so silence longer than it ends playback
            // with an error. In the library the timeout is how long a lack of RTP packets lasts
            // before it is treated as the end of input.
            connection.soTimeout = timeoutMs.toInt()
            val input = connection.getInputStream()
            request(input, "OPTIONS", url, credentials)
            val described = request(input, "DESCRIBE", url, credentials, listOf("Accept" to "application/sdp"))
            val base = (described.headers["content-base"] ?: described.headers["content-location"] ?: url)
            val (format, control, payloadType) = describe(described.body)
            tracks = TrackGroupArray(TrackGroup(format))
            queue.format(format)
            handler.post { if (!released) callback.onPrepared(this) }
            while (!selected.await(100, TimeUnit.MILLISECONDS)) if (released) return
            val track = when {
                control == "*" || control.isEmpty() -> base
                control.startsWith("rtsp://") -> control
                else -> base.trimEnd('/') + "/" + control
            }
            val setup = request(input, "SETUP", track, credentials, listOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=0-1"))
            // The session's timeout parameter is dropped and no keep-alive is ever sent, whereas
            // the library's client sends periodic OPTIONS within the session timeout, so a server
            // that enforces its timeout may end a long session here.
            sessionId = setup.headers["session"]?.substringBefore(';')?.trim()
            request(input, "PLAY", base, credentials, listOf("Range" to String.format(Locale.ROOT, "npt=%.3f-", startUs / 1_000_000.0)))
            receive(input, format.sampleMimeType == MimeTypes.VIDEO_H265, payloadType)
        }

        /** Video format, track control and RTP payload type of the first H.264/H.265 media section. */
        private fun describe(sdp: String): Triple<Format, String, Int> {
            val lines = sdp.split(Regex("\r?\n"))
            val media = lines.indexOfFirst { it.startsWith("m=video") }
            if (media < 0) throw IOException("The RTSP session has no video.")
            val section = lines.drop(media + 1).takeWhile { !it.startsWith("m=") }
            val payloadType = lines[media].split(' ').getOrNull(3)?.toIntOrNull() ?: throw IOException("Invalid SDP media line.")
            val encoding = section.firstOrNull { it.startsWith("a=rtpmap:$payloadType ") }?.substringAfter(' ')?.substringBefore('/')?.uppercase()
            val parameters = section.firstOrNull { it.startsWith("a=fmtp:$payloadType ") }?.substringAfter(' ').orEmpty()
                .split(';').map { it.trim() }.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            fun units(vararg names: String) = names.flatMap { parameters[it].orEmpty().split(',') }.filter(String::isNotEmpty)
                .map { byteArrayOf(0, 0, 0, 1) + Base64.getDecoder().decode(it) }
            val builder = Format.Builder()
            // Only the first m=video section is used, and only H.264 or H.265; the library also
            // maps formats such as AAC, AC-3, H.263, MPEG-4, VP8 and VP9 and plays audio sections
            // as their own tracks.
            when (encoding) {
                "H264" -> {
                    val sets = units("sprop-parameter-sets")
                    if (sets.size < 2) throw IOException("The RTSP session does not describe its H.264 parameter sets.")
                    val sps = NalUnitUtil.parseSpsNalUnit(sets[0], 4, sets[0].size)
                    builder.setSampleMimeType(MimeTypes.VIDEO_H264).setInitializationData(sets).setWidth(sps.width).setHeight(sps.height)
                }
                "H265" -> {
                    val sets = units("sprop-vps", "sprop-sps", "sprop-pps")
                    if (sets.size != 3) throw IOException("The RTSP session does not describe its H.265 parameter sets.")
                    val sps = NalUnitUtil.parseH265SpsNalUnit(sets[1], 4, sets[1].size, null)
                    builder.setSampleMimeType(MimeTypes.VIDEO_H265).setInitializationData(sets).setWidth(sps.width).setHeight(sps.height)
                }
                else -> throw IOException("Only H.264 and H.265 RTSP video is supported.")
            }
            val control = section.firstOrNull { it.startsWith("a=control:") }?.substringAfter("a=control:")?.trim()
                ?: lines.take(media).firstOrNull { it.startsWith("a=control:") }?.substringAfter("a=control:")?.trim().orEmpty()
            return Triple(builder.build(), control, payloadType)
        }

        private fun request(
            input: InputStream,
            method: String,
            target: String,
            credentials: List<String>?,
            extra: List<Pair<String, String>> = emptyList(),
        ): Response {
            val text = StringBuilder("$method $target RTSP/1.0\r\nCSeq: ${++sequence}\r\nUser-Agent: $userAgent\r\n")
            sessionId?.let { text.append("Session: $it\r\n") }
            authorization?.let { text.append("Authorization: ${it(method, target)}\r\n") }
            extra.forEach { text.append("${it.first}: ${it.second}\r\n") }
            send(text.append("\r\n").toString())
            var response = read(input)
            while (response == null) response = read(input)
            if (response.status == 401 && authorization == null && credentials != null && credentials.size == 2) {
                authorization = authenticator(response.headers["www-authenticate"].orEmpty(), credentials[0], credentials[1])
                return request(input, method, target, credentials, extra)
            }
            if (response.status != 200) throw IOException("RTSP $method failed with status ${response.status}.")
            return response
        }

        private fun authenticator(challenge: String, user: String, password: String): (String, String) -> String {
            val fields = Regex("""(\w+)="([^"]*)"""").findAll(challenge).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
            if (challenge.startsWith("Basic", true)) {
                val token = Base64.getEncoder().encodeToString("$user:$password".toByteArray())
                return { _, _ -> "Basic $token" }
            }
            val realm = fields["realm"] ?: throw IOException("Invalid RTSP authentication challenge.")
            val nonce = fields["nonce"] ?: throw IOException("Invalid RTSP authentication challenge.")
            fun md5(value: String) = MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
            return { method, uri ->
                val response = md5("${md5("$user:$realm:$password")}:$nonce:${md5("$method:$uri")}")
                "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\"" +
                    fields["opaque"]?.let { ", opaque=\"$it\"" }.orEmpty()
            }
        }

        private fun send(text: String) {
            val connection = socket ?: throw IOException("The RTSP connection is closed.")
            synchronized(connection) { connection.getOutputStream().apply { write(text.toByteArray(Charsets.ISO_8859_1)); flush() } }
        }

        private var interleaved: ByteArray? = null

        /** The next RTSP response, or null after an interleaved frame, which is left in [interleaved]. */
        private fun read(input: InputStream): Response? {
            val first = input.read()
            if (first < 0) throw IOException("The camera closed the RTSP connection.")
            if (first == '$'.code) {
                val header = exact(input, 3)
                interleaved = exact(input, ((header[1].toInt() and 0xff) shl 8) or (header[2].toInt() and 0xff))
                    .takeIf { header[0].toInt() == 0 }
                return null
            }
            val head = ByteArrayOutputStream().apply { write(first) }
            while (!head.toString(Charsets.ISO_8859_1.name()).endsWith("\r\n\r\n")) {
                val next = input.read()
                if (next < 0 || head.size() > 65_536) throw IOException("Invalid RTSP response.")
                head.write(next)
            }
            val lines = head.toString(Charsets.ISO_8859_1.name()).trimEnd().split("\r\n")
            val status = Regex("""RTSP/1\.0 (\d{3}) .*""").matchEntire(lines[0])?.groupValues?.get(1)?.toInt()
                ?: throw IOException("Invalid RTSP status line.")
            val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            return Response(status, headers, String(exact(input, length), Charsets.UTF_8))
        }

        private fun exact(input: InputStream, size: Int): ByteArray {
            val data = ByteArray(size)
            var offset = 0
            while (offset < size) {
                val count = input.read(data, offset, size - offset)
                if (count < 0) throw IOException("The camera closed the RTSP connection.")
                offset += count
            }
            return data
        }

        /** Depacketizes RTP (RFC 6184 / RFC 7798: single units, STAP-A/AP, FU-A/FU) into access units. */
        private fun receive(input: InputStream, hevc: Boolean, payloadType: Int) {
            val units = ArrayList<ByteArray>()
            var fragment: ByteArrayOutputStream? = null
            var base = -1L
            var key = false
            var started = false
            while (!released) {
                if (read(input) != null) continue
                val packet = interleaved ?: continue
                interleaved = null
                // Packets are used in arrival order: sequence numbers are never read, so nothing
                // is reordered and a lost fragment goes unnoticed, while the library reorders
                // packets by sequence number before depacketizing.
                if (packet.size < 12 || (packet[1].toInt() and 0x7f) != payloadType) continue
                val marker = packet[1].toInt() and 0x80 != 0
                val timestamp = ((packet[4].toLong() and 0xff) shl 24) or ((packet[5].toLong() and 0xff) shl 16) or
                    ((packet[6].toLong() and 0xff) shl 8) or (packet[7].toLong() and 0xff)
                val payload = packet.copyOfRange(12 + 4 * (packet[0].toInt() and 0x0f), packet.size)
                if (payload.size < 3) continue
                val headerSize = if (hevc) 2 else 1
                val type = if (hevc) (payload[0].toInt() shr 1) and 0x3f else payload[0].toInt() and 0x1f
                fun unit(data: ByteArray) {
                    val nal = if (hevc) (data[0].toInt() shr 1) and 0x3f else data[0].toInt() and 0x1f
                    if (if (hevc) nal in 16..21 else nal == 5) key = true
                    units += data
                }
                when {
                    type == (if (hevc) 48 else 24) -> {
                        var offset = headerSize
                        while (offset + 2 <= payload.size) {
                            val size = ((payload[offset].toInt() and 0xff) shl 8) or (payload[offset + 1].toInt() and 0xff)
                            if (size == 0 || offset + 2 + size > payload.size) break
                            unit(payload.copyOfRange(offset + 2, offset + 2 + size))
                            offset += 2 + size
                        }
                    }
                    type == (if (hevc) 49 else 28) -> {
                        val fu = payload[headerSize].toInt() and 0xff
                        if (fu and 0x80 != 0) fragment = ByteArrayOutputStream().apply {
                            if (hevc) { write((payload[0].toInt() and 0x81) or ((fu and 0x3f) shl 1)); write(payload[1].toInt()) }
                            else write((payload[0].toInt() and 0xe0) or (fu and 0x1f))
                        }
                        fragment?.write(payload, headerSize + 1, payload.size - headerSize - 1)
                        if (fu and 0x40 != 0) fragment?.let { unit(it.toByteArray()) }.also { fragment = null }
                    }
                    else -> unit(payload)
                }
                if (!marker || units.isEmpty()) continue
                if (base < 0) base = timestamp
                started = started || key
                if (started) {
                    val sample = ByteArrayOutputStream()
                    units.forEach { sample.write(byteArrayOf(0, 0, 0, 1)); sample.write(it) }
                    val bytes = sample.toByteArray()
                    queue.sampleData(ParsableByteArray(bytes), bytes.size)
                    queue.sampleMetadata(startUs + ((timestamp - base) and 0xffffffffL) * 1_000_000L / 90_000L,
                        if (key) C.BUFFER_FLAG_KEY_FRAME else 0, bytes.size, 0, null)
                }
                units.clear()
                key = false
            }
        }

        fun release() {
            released = true
            runCatching { if (sessionId != null) send("TEARDOWN $url RTSP/1.0\r\nCSeq: ${++sequence}\r\nUser-Agent: $userAgent\r\nSession: $sessionId\r\n" +
                authorization?.let { "Authorization: ${it("TEARDOWN", url)}\r\n" }.orEmpty() + "\r\n") }
            runCatching { socket?.close() }
            socket = null
            queue.release()
        }

        override fun maybeThrowPrepareError() { error?.let { throw it } }
        override fun getTrackGroups(): TrackGroupArray = tracks
        override fun selectTracks(
            selections: Array<out ExoTrackSelection?>,
            mayRetainStreamFlags: BooleanArray,
            streams: Array<SampleStream?>,
            streamResetFlags: BooleanArray,
            positionUs: Long,
        ): Long {
            for (index in selections.indices) {
                if (selections[index] == null) streams[index] = null
                else if (streams[index] == null) { streams[index] = this; streamResetFlags[index] = true }
            }
            selected.countDown()
            return positionUs
        }
        override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) = queue.discardTo(positionUs, toKeyframe, true)
        override fun readDiscontinuity(): Long = C.TIME_UNSET
        /**
         * Seeking only echoes the position back and leaves the stream as it is, whereas the
         * library pauses and sends a new PLAY with the requested range.
         */
        override fun seekToUs(positionUs: Long): Long = positionUs
        override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long = positionUs
        override fun getBufferedPositionUs(): Long = if (ended) C.TIME_END_OF_SOURCE else maxOf(queue.largestQueuedTimestampUs, startUs)
        override fun getNextLoadPositionUs(): Long = if (ended) C.TIME_END_OF_SOURCE else bufferedPositionUs
        override fun continueLoading(loadingInfo: LoadingInfo): Boolean = false
        override fun isLoading(): Boolean = !ended
        override fun reevaluateBuffer(positionUs: Long) = Unit

        override fun isReady(): Boolean = queue.isReady(ended)
        override fun maybeThrowError() { error?.let { throw it }; queue.maybeThrowError() }
        override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int =
            queue.read(formatHolder, buffer, readFlags, ended)
        override fun skipData(positionUs: Long): Int = queue.getSkipCount(positionUs, ended).also(queue::skip)
    }
}
