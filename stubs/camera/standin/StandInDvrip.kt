// Stands in for an XMEye/iCSee recorder's DVRIP ("Sofia") service on 127.0.0.1: login with the
// Sofia MD5 password hash (1000/1001), OPMonitor Claim (1413/1414) and Start (1410), keep-alive
// (1006/1007), and H.264 media frames (00 00 01 FC/FD headers) split across 1412 packets.
package standin

import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject

class StandInDvrip(private val user: String, private val password: String, private val channels: Int = 4) : Closeable {
    /**
     * Binds a free loopback port chosen by the system, where a recorder's DVRIP service listens on
     * TCP port 34567 of its network address.
     */
    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    /** What the recorder did, e.g. "login admin", "login refused", "claim 0 Extra1", "start 0 Extra1". */
    val events = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true, name = "stand-in-dvrip") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        var session = 0L
        var streaming: Thread? = null
        try {
            while (true) {
                val header = ByteArray(20).also(input::readFully)
                val view = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                require(header[0] == 0xff.toByte())
                val message = view.getShort(14).toInt() and 0xffff
                val payload = ByteArray(view.getInt(16)).also(input::readFully)
                val request = JSONObject(String(payload, Charsets.UTF_8).trimEnd('\u0000', '\n'))
                // Any command other than login, monitor claim and start, or keep-alive closes the
                // connection, as does a wrong session, whereas a recorder also answers many other
                // commands, such as system-info and configuration queries.
                if (message != 1000 && (view.getInt(4).toLong() != session || request.optString("SessionID") != "0x%08X".format(session))) break
                when (message) {
                    1000 -> if (request.optString("UserName") == user && request.optString("PassWord") == sofia(password)) {
                        session = 0x10 + (System.nanoTime() and 0xffff)
                        events += "login $user"
                        send(output, 1001, session, JSONObject().put("Ret", 100).put("SessionID", "0x%08X".format(session)).put("AliveInterval", 20))
                    } else {
                        events += "login refused"
                        send(output, 1001, 0, JSONObject().put("Ret", 203))
                    }
                    1413, 1410 -> {
                        val parameter = request.getJSONObject("OPMonitor").getJSONObject("Parameter")
                        val channel = parameter.getInt("Channel")
                        val stream = parameter.getString("StreamType")
                        val action = request.getJSONObject("OPMonitor").getString("Action")
                        val valid = channel in 0 until channels && stream in setOf("Main", "Extra1")
                        events += "${action.lowercase()} $channel $stream"
                        if (message == 1413) send(output, 1414, session, JSONObject().put("Ret", if (valid) 100 else 103).put("SessionID", "0x%08X".format(session)))
                        else if (valid && streaming == null) streaming = thread(isDaemon = true) { runCatching { stream(output, session, socket) } }
                    }
                    1006 -> send(output, 1007, session, JSONObject().put("Ret", 100).put("SessionID", "0x%08X".format(session)))
                    else -> break
                }
            }
        } finally {
            socket.close()
            streaming?.join(2_000)
        }
    }

    /** Ten frames a second: each a media header then the Annex-B frame, cut into packets of at most 8 KiB. */
    private fun stream(output: OutputStream, session: Long, socket: Socket) {
        val video = StandInVideo()
        while (!socket.isClosed) {
            val (frame, key) = video.frame(Instant.now())
            val header = if (key) ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(byteArrayOf(0, 0, 1, 0xFC.toByte(), 2, 10))
                .put(ByteArray(6)).putInt(frame.size).array()
            else ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(byteArrayOf(0, 0, 1, 0xFD.toByte())).putInt(frame.size).array()
            val media = header + frame
            for (offset in media.indices step 8_192) send(output, 1412, session, media.copyOfRange(offset, minOf(media.size, offset + 8_192)))
            Thread.sleep(100)
        }
    }

    private fun send(output: OutputStream, message: Int, session: Long, json: JSONObject) =
        send(output, message, session, json.toString().toByteArray() + byteArrayOf(0x0A, 0x00))

    private fun send(output: OutputStream, message: Int, session: Long, payload: ByteArray) {
        val header = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put(0xff.toByte()).put(ByteArray(3))
            .putInt(session.toInt()).putInt(0).putShort(0).putShort(message.toShort()).putInt(payload.size).array()
        synchronized(output) { output.write(header + payload); output.flush() }
    }

    override fun close() = server.close()

    companion object {
        /** The Sofia hash: MD5 of the password, each byte pair summed into a 62-character alphabet. */
        fun sofia(password: String): String {
            val digest = MessageDigest.getInstance("MD5").digest(password.toByteArray())
            val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            return (0..7).joinToString("") { alphabet[((digest[2 * it].toInt() and 0xff) + (digest[2 * it + 1].toInt() and 0xff)) % 62].toString() }
        }
    }
}
