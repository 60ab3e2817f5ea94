/*
 * Streams video from a recorder over TCP: it logs in with the username and the sofiaHash of the
 * password, claims and starts a monitor, then reads packets in a loop and hands each frame decoded
 * by NativeDvripFrames to onFrame. The session id returned at login is stamped into every later
 * command and checked on every incoming packet. A two-thread scheduler sends a keepalive every 20
 * seconds and runs deadlines that close the socket when a read or write stalls. close runs when
 * stream exits, when a keepalive fails, or when another thread calls it. Because close shuts down
 * the scheduler, no later send or read can schedule its deadline.
 */
package com.welriro.nativeapp

import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class NativeDvripClient(
    private val target: NativeDvripProtocol.Target,
    private val authorize: () -> Unit,
) : Closeable {
    /**
     * Volatile so that close on another thread sees, and closes, the socket that stream is blocked
     * on.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Two threads let a write deadline fire while the keepalive task itself is blocked inside
     * send.
     */
    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(2) { runnable ->
        Thread(runnable, "ivb-dvrip-deadline").apply { isDaemon = true }
    }
    /**
     * Serializes send between the streaming thread and the keepalive thread, so commands and their
     * sequence numbers never interleave.
     */
    private val writeLock = Any()
    /**
     * Incremented once per command under writeLock: 0 for login, 1 for Claim, 2 for Start, then
     * keepalives.
     */
    private var sequence = 0L
    private var session = 0L
    @Volatile private var closed = false

    fun stream(username: String, password: String, onFrame: (NativeDvripFrame) -> Unit) {
        authorize()
        // Limits count UTF-8 bytes, not characters: 43 three-byte characters make 129 bytes, so
        // such a username is rejected. Only the username must be non-blank.
        require(username.isNotBlank() && username.toByteArray(Charsets.UTF_8).size <= 128 && password.toByteArray(Charsets.UTF_8).size <= 256) {
            "Enter the recorder's actual account; credentials are never guessed."
        }
        NativeCameraRules.credential(username)
        NativeCameraRules.credential(password)
        val connection = Socket()
        // Published before connect so that close from another thread can abort the connect.
        socket = connection
        // Short timeout for the handshake, raised to 25 seconds once streaming begins.
        connection.soTimeout = 6_000
        try {
            connection.connect(InetSocketAddress(target.host, target.port), 4_000)
            send(1000, JSONObject()
                .put("EncryptType", "MD5").put("LoginType", "DVRIP-Web")
                .put("PassWord", NativeDvripProtocol.sofiaHash(password)).put("UserName", username))
            val login = packet()
            NativeDvripProtocol.acknowledged(login, 1001)
            // The session must be non-zero because zero is the value every command carries before
            // login.
            require(login.session != 0L) { "The recorder did not establish a session." }
            session = login.session
            send(1413, monitorRequest("Claim"))
            NativeDvripProtocol.acknowledged(packet(), 1414, session)
            // Start is not awaited here; its 1411 reply is accepted inside the read loop.
            send(1410, monitorRequest("Start"))
            connection.soTimeout = 25_000
            // A failed keepalive closes the client, which makes the blocked read throw and ends
            // stream.
            scheduler.scheduleAtFixedRate({
                runCatching { send(1006, JSONObject().put("Name", "KeepAlive").put("SessionID", "0x%08X".format(session))) }
                    .onFailure { close() }
            }, 20, 20, TimeUnit.SECONDS)
            val decoder = NativeDvripFrames()
            while (!closed) {
                authorize()
                val response = packet()
                // Every packet must carry the session from login.
                require(response.session == session) { "The recorder changed the authenticated session." }
                when (response.message) {
                    // Messages 1007 and 1411 are checked with acknowledged and then dropped.
                    1007, 1411 -> NativeDvripProtocol.acknowledged(response, response.message, session)
                    // One payload can yield zero or several frames; authorize runs again before
                    // each callback.
                    1412 -> decoder.push(response.payload).forEach { authorize(); onFrame(it) }
                    else -> throw IllegalStateException("Unexpected DVRIP stream response.")
                }
            }
        } finally {
            // Also runs when onFrame or authorize throws.
            close()
        }
    }

    /**
     * The session is written as 0x plus eight uppercase hex digits, so session 26 becomes
     * "0x0000001A".
     */
    private fun monitorRequest(action: String) = JSONObject().put("Name", "OPMonitor")
        .put("SessionID", "0x%08X".format(session))
        .put("OPMonitor", JSONObject().put("Action", action).put("Parameter", JSONObject()
            .put("Channel", target.channel).put("CombinMode", "NONE").put("StreamType", target.stream)
            .put("TransMode", "TCP")))

    private fun send(message: Int, data: JSONObject) {
        authorize()
        check(!closed)
        synchronized(writeLock) {
            val bytes = NativeDvripProtocol.command(message, session, sequence++, data)
            // Closing the socket unblocks a write that stalls past the deadline.
            val deadline = scheduler.schedule({ runCatching { socket?.close() } }, 8, TimeUnit.SECONDS)
            try {
                socket!!.getOutputStream().run { write(bytes); flush() }
            } finally {
                deadline.cancel(false)
                // Wipes the encoded command, including the login hash, after it is written.
                bytes.fill(0)
            }
        }
    }

    private fun packet(): NativeDvripProtocol.Packet {
        // Closing the socket unblocks a read that stalls past the deadline.
        val deadline = scheduler.schedule({ runCatching { socket?.close() } }, 25, TimeUnit.SECONDS)
        // This deadline applies alongside soTimeout, so a read that keeps trickling bytes still
        // ends after 25 seconds.
        try { return NativeDvripProtocol.read(socket!!.getInputStream()) } finally { deadline.cancel(false) }
    }

    override fun close() {
        // Set before the socket is closed so that the loop sees it once the blocked read fails.
        closed = true
        runCatching { socket?.close() }
        socket = null
        scheduler.shutdownNow()
    }
}
