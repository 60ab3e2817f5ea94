/*
 * Plays a DVRIP camera stream onto a SurfaceView by decoding its H.264 or H.265 frames with
 * MediaCodec. start stores the device and address, then arms a repeating authorization check and a
 * 25-second no-video watchdog on the main looper. Playback begins only once start has run and the
 * surface exists. A single worker thread runs the client's stream loop, builds the decoder from
 * the first key frame that carries parameter sets, and then feeds every later frame to it. Any
 * failed authorization, error, lost surface or close ends playback for good, because closed is
 * never cleared.
 */
package com.welriro.nativeapp

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.media3.container.NalUnitUtil
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * authorize runs before setup, on every frame and on every render. Any exception it throws is
 * treated as lost access.
 */
internal class NativeDvripPlayer(
    private val view: SurfaceView,
    private val authorize: () -> Unit,
    private val status: (String) -> Unit,
) : Closeable, SurfaceHolder.Callback {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The worker thread reads this flag while another thread sets it.
     */
    @Volatile private var closed = false
    @Volatile private var client: NativeDvripClient? = null
    private var address = ""
    private var device: NativeCameraDevice? = null
    private var surfaceReady = false
    /**
     * Makes begin submit the stream job once, whether start or surfaceCreated comes second.
     */
    private var begun = false
    private var rendered = false

    /**
     * Reposts itself every 500 ms until the player closes. The first exception from authorize
     * locks the view.
     */
    private val guard = object : Runnable {
        override fun run() {
            if (closed) return
            try { authorize() } catch (_: Exception) { lock(); return }
            handler.postDelayed(this, 500)
        }
    }

    init { view.holder.addCallback(this) }

    internal val isClosed: Boolean get() = closed

    /**
     * Reports only if the player is still open, so a lock that races a close stays silent.
     */
    private fun lock() {
        if (!closed) { status("Camera view locked because access or app state changed."); close() }
    }

    fun start(device: NativeCameraDevice, address: String) {
        authorize()
        require(device.clearLanAccepted) { "Confirm trusted camera-LAN access before using DVRIP." }
        // Its result is unused here. Any exception it throws reaches the caller before the device,
        // the address or the timers are set.
        NativeDvripProtocol.target(address, NativeCameraRules.endpoint(device.endpoint).host)
        this.device = device
        this.address = address
        handler.post(guard)
        handler.postDelayed({
            if (!closed && !rendered) {
                status("No decoded DVRIP frame arrived. Check its local service, account, channel and video codec.")
                close()
            }
        }, 25_000)
        begin()
    }

    override fun surfaceCreated(holder: SurfaceHolder) { surfaceReady = true; begin() }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    /**
     * Losing the surface closes the player instead of pausing it, so a new instance is needed to
     * play again.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) { surfaceReady = false; close() }

    private fun begin() {
        val selected = device ?: return
        if (closed || begun || !surfaceReady) return
        begun = true
        executor.execute {
            // codec stays null until a usable key frame arrives. The finally block closes the
            // client, then stops and releases the decoder, each step in runCatching so that a
            // failing stop still lets release run.
            var codec: MediaCodec? = null
            var pts = 0L
            val info = MediaCodec.BufferInfo()
            try {
                val target = NativeDvripProtocol.target(address, NativeCameraRules.endpoint(selected.endpoint).host)
                val dvrip = NativeDvripClient(target, authorize); client = dvrip
                dvrip.stream(selected.username, selected.password) { frame ->
                    authorize(); if (closed) return@stream
                    if (codec == null) {
                        // The decoder is created from the first key frame that carries the parameter sets.
                        if (!frame.keyFrame) return@stream
                        // splitNal gives every unit a 4-byte start code and rejects empty units,
                        // so index 4 is always the NAL header.
                        val nals = splitNal(frame.bytes)
                        val hevc = frame.codec == MediaFormat.MIMETYPE_VIDEO_HEVC
                        // NAL unit type, read after the 4-byte start code.
                        fun nal(frameBytes: ByteArray): Int = if (hevc) (frameBytes[4].toInt() and 0x7e) shr 1 else frameBytes[4].toInt() and 0x1f
                        // A key frame that lacks any needed parameter set is skipped, and the next
                        // key frame is tried. Example: H.264 header 0x67 gives 7, and H.265 header
                        // 0x42 gives 33.
                        val sps = nals.firstOrNull { nal(it) == if (hevc) 33 else 7 } ?: return@stream
                        val pps = nals.firstOrNull { nal(it) == if (hevc) 34 else 8 } ?: return@stream
                        val vps = if (hevc) nals.firstOrNull { nal(it) == 32 } ?: return@stream else null
                        val size = when {
                            // Offset 4 skips the start code.
                            hevc -> NalUnitUtil.parseH265SpsNalUnit(sps, 4, sps.size, null).let { it.width to it.height }
                            else -> NalUnitUtil.parseSpsNalUnit(sps, 4, sps.size).let { it.width to it.height }
                        }
                        // Example: 3840×2160 is 8,294,400 pixels and passes, while 4096×4096 is
                        // 16,777,216 and fails. The product is a Long, so it cannot overflow Int.
                        require(size.first in 1..4096 && size.second in 1..4096 && size.first * size.second.toLong() <= 9_000_000) { "Choose a lower-resolution mobile stream." }
                        val format = MediaFormat.createVideoFormat(frame.codec, size.first, size.second).apply {
                            // Matches the MAX_FRAME limit in splitNal.
                            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, NativeDvripFrames.MAX_FRAME)
                            setInteger(MediaFormat.KEY_FRAME_RATE, frame.fps)
                            // H.265 takes VPS, SPS and PPS together in csd-0, each with its start
                            // code. H.264 puts SPS in csd-0 and PPS in csd-1.
                            setByteBuffer("csd-0", ByteBuffer.wrap(if (hevc) vps!! + sps + pps else sps))
                            if (!hevc) setByteBuffer("csd-1", ByteBuffer.wrap(pps))
                        }
                        // Kept in codec at once, so the finally block also releases a decoder that
                        // fails to configure or start.
                        val decoder = MediaCodec.createDecoderByType(frame.codec).also { codec = it }
                        // Only the first render sets rendered, which stops the watchdog from
                        // closing the player.
                        decoder.setOnFrameRenderedListener({ _, _, _ ->
                            handler.post { if (!closed) try { authorize(); if (!rendered) { rendered = true; status("Live DVRIP video received · ${if (hevc) "H.265" else "H.264"} · audio not enabled") } } catch (_: Exception) { lock() } }
                        }, handler)
                        decoder.configure(format, view.holder.surface, null, 0)
                        decoder.start()
                    }
                    val active = codec ?: return@stream
                    drain(active, info)
                    // Waits up to 20 ms. If no input buffer frees up, this frame is dropped.
                    val index = active.dequeueInputBuffer(20_000)
                    if (index >= 0) {
                        val input = active.getInputBuffer(index) ?: error("Decoder input unavailable.")
                        require(frame.bytes.size <= input.capacity()) { "The frame exceeds this Android decoder's capacity." }
                        input.clear(); input.put(frame.bytes)
                        // Example: fps 25 adds 40,000 µs per frame, and fps 30 adds 33,333 after
                        // integer division.
                        active.queueInputBuffer(index, 0, frame.bytes.size, pts, 0); pts += 1_000_000L / frame.fps
                        drain(active, info)
                    }
                }
            } catch (_: Exception) {
                // When close itself caused the failure, closed is already set and no message is
                // shown.
                handler.post {
                    if (!closed) {
                        try { authorize() } catch (_: Exception) { lock(); return@post }
                        status("DVRIP playback failed. Check the local account/channel and whether this Android device supports the recorder's codec. No credentials were guessed.")
                        close()
                    }
                }
            } finally { client?.close(); client = null; runCatching { codec?.stop() }; runCatching { codec?.release() } }
        }
    }

    /**
     * Polls without waiting and renders each ready output buffer to the surface. It returns on any
     * other status, such as no output ready yet.
     */
    private fun drain(codec: MediaCodec, info: MediaCodec.BufferInfo) {
        while (!closed) {
            val index = codec.dequeueOutputBuffer(info, 0)
            when {
                // An exception from authorize here leaves the stream callback and lands in the
                // worker's catch.
                index >= 0 -> { authorize(); codec.releaseOutputBuffer(index, true) }
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = codec.outputFormat
                    val width = format.getInteger(MediaFormat.KEY_WIDTH)
                    val height = format.getInteger(MediaFormat.KEY_HEIGHT)
                    require(width in 1..4096 && height in 1..4096) { "Video resolution exceeds the mobile safety limit." }
                }
                else -> return
            }
        }
    }

    /**
     * Repeat calls do nothing. The first call cancels the guard and the watchdog, closes the
     * client from the calling thread and interrupts the worker.
     */
    override fun close() {
        if (closed) return
        closed = true; handler.removeCallbacksAndMessages(null); client?.close(); view.holder.removeCallback(this); executor.shutdownNow()
    }

    companion object {
        /**
         * Example: 00 00 01 67 AA 00 00 00 01 68 BB gives [00 00 00 01 67 AA] and [00 00 00 01 68
         * BB]. Bytes before the first start code are dropped.
         */
        fun splitNal(data: ByteArray): List<ByteArray> {
            require(data.size <= NativeDvripFrames.MAX_FRAME)
            // Start codes as (offset, start code length) pairs.
            val starts = ArrayList<Pair<Int, Int>>(); var index = 0
            // The loop stops when fewer than four bytes remain, because the 4-byte check reads
            // index + 3.
            while (index + 3 < data.size) {
                val startCodeLength = when {
                    data[index] == 0.toByte() && data[index+1] == 0.toByte() && data[index+2] == 1.toByte() -> 3
                    data[index] == 0.toByte() && data[index+1] == 0.toByte() && data[index+2] == 0.toByte() && data[index+3] == 1.toByte() -> 4
                    else -> 0
                }
                // Jumping past a found start code keeps its zero bytes from matching again.
                if (startCodeLength > 0) { starts += index to startCodeLength; require(starts.size <= 256) { "Too many video units." }; index += startCodeLength } else index++
            }
            // Each unit ends at the next start code's offset or at the end of the data, and it
            // must hold at least one byte.
            return starts.mapIndexed { slot, start -> val end = starts.getOrNull(slot + 1)?.first ?: data.size; require(end > start.first + start.second); byteArrayOf(0, 0, 0, 1) + data.copyOfRange(start.first + start.second, end) }
        }
    }
}
