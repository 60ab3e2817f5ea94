/*
 * Plays one camera's RTSP stream into a PlayerView through ExoPlayer, forcing RTP over TCP and
 * routing connections through a socket factory built for the stream's host and port. start()
 * builds the URI, attaches a listener and schedules a guard on the main-looper handler that reruns
 * allowed() every 500 ms. A failed check, a playback error, the end of a replay interval or 20
 * seconds without a first frame all lead to close(). close() runs once, then clears handler
 * callbacks, sockets, the view binding and the player in that order.
 */
package com.welriro.nativeapp

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.ui.PlayerView
import java.io.Closeable

/**
 * allowed signals refusal by throwing, and every caller treats any exception from it as a lock;
 * status receives the user-facing message text.
 */
internal class NativeCameraPlayer(
    private val context: Context,
    private val view: PlayerView,
    private val allowed: () -> Unit,
    private val status: (String) -> Unit
) : Closeable {
    init {
        // RTSP URLs carry camera credentials. Keep native logs from carrying URL,
        // user-agent or stack-trace material.
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
        Log.setLogStackTraces(false)
    }

    private var player: ExoPlayer? = null
    private var sockets: NativeCameraSocketFactory? = null
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private var firstFrame = false
    /**
     * Replay length in milliseconds, compared against the player position rather than wall time;
     * null means live, so the guard never ends playback on position.
     */
    private var replayEndMillis: Long? = null

    internal val isClosed: Boolean get() = closed

    /**
     * Checks permission and the replay end on every pass, and reposts itself only when both pass,
     * so any close ends the loop.
     */
    private val guard = object : Runnable {
        override fun run() {
            if (closed) return
            try {
                allowed()
                val end = replayEndMillis
                if (end != null && (player?.currentPosition ?: 0L) >= end) {
                    status("Selected recording interval ended")
                    close()
                    return
                }
            } catch (e: Exception) {
                status("Camera view locked because the business, branch, access or app state changed.")
                close()
                return
            }
            handler.postDelayed(this, 500L)
        }
    }

    fun start(
        device: NativeCameraDevice,
        address: String,
        replay: Boolean = false,
        range: NativeCameraReplayRange? = null
    ) {
        // Converts the fractional range length to milliseconds, so a 2.5 s range becomes 2500.
        replayEndMillis = range?.let { (it.seconds * 1_000).toLong() }
        allowed()
        require(device.clearLanAccepted) {
            "RTSP video needs trusted-LAN confirmation on this device."
        }
        val host = NativeCameraRules.endpoint(device.endpoint).host
        val stream = NativeCameraRules.stream(address, host)
        // Each instance starts once: a second start or a start after close fails with
        // IllegalArgumentException.
        require(!closed && player == null)
        // A negative port means the address gave none, so the RTSP default 554 is used.
        val port = if (stream.port < 0) 554 else stream.port
        sockets = NativeCameraSocketFactory(stream.host, port, allowed, range)
        // Encoding stops ':' or '@' in credentials from splitting the authority; a blank username
        // drops the password as well.
        val userInfo = if (device.username.isBlank()) "" else
            "${Uri.encode(device.username)}:${Uri.encode(device.password)}@"
        val path = stream.rawPath.orEmpty()
        val query = stream.rawQuery?.let { "?$it" }.orEmpty()
        val uri = "rtsp://$userInfo${stream.host}:$port$path$query"
        val source = RtspMediaSource.Factory()
            .setForceUseRtpTcp(true)
            .setTimeoutMs(8_000L)
            .setSocketFactory(sockets!!)
            .setDebugLoggingEnabled(false)
            .setUserAgent("WelriRo-Camera/0.3")
            .createMediaSource(MediaItem.fromUri(uri))
        val built = ExoPlayer.Builder(context, NativeCameraRenderers(context)).build()
        built.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                if (closed) return
                // Permission is rechecked when video first appears; a failing check locks instead
                // of reporting the frame.
                try { allowed() } catch (e: Exception) { lock(); return }
                firstFrame = true
                status(if (replay) "Recorded video received" else "Live video received")
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (!closed && playbackState == Player.STATE_BUFFERING) {
                    // The message depends on whether any frame has rendered yet, telling a stalled
                    // stream apart from one that never connected.
                    status(if (firstFrame) "Buffering — waiting for camera video" else "Connecting — waiting for a real video frame")
                }
                if (!closed && playbackState == Player.STATE_ENDED) status("Stream ended")
            }
            override fun onPlayerError(error: PlaybackException) {
                if (closed) return
                try { allowed() } catch (e: Exception) { lock(); return }
                status("Playback failed. Check the camera password, RTSP permissions and an H.264 sub-stream. Vendor-only or unsupported codecs are not connected.")
                close()
            }
        })
        view.player = built
        built.setMediaSource(source)
        built.prepare()
        built.playWhenReady = true
        player = built
        // The first guard check runs as soon as the main looper reaches it, before any frame
        // arrives.
        handler.post(guard)
        // Watchdog: it is dropped by close, and does nothing once a frame has rendered.
        handler.postDelayed({ if (!closed && !firstFrame) {
            status("No video frame arrived. Check this channel's H.264 stream, password and network.")
            close()
        } }, 20_000L)
    }

    /**
     * Closes with the lock message, unless already closed.
     */
    private fun lock() {
        if (!closed) {
            status("Camera view locked because the business, branch, access or app state changed.")
            close()
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Clearing every callback first keeps the guard and the 20-second watchdog from running
        // against a released player.
        handler.removeCallbacksAndMessages(null)
        sockets?.close()
        sockets = null
        // The view is detached before release, so it no longer holds the player being released.
        view.player = null
        player?.release()
        player = null
    }
}
