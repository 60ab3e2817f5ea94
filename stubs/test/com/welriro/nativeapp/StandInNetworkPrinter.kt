// Stands in for a network ESC/POS receipt printer (raw TCP, the "port 9100" protocol), listening on
// 127.0.0.1 only at a free port: takes one connection at a time and keeps every byte it receives until
// the sender closes. Like such a printer it never answers.
package com.welriro.nativeapp

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class StandInNetworkPrinter : Closeable {
    private val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    private val jobs = LinkedBlockingQueue<ByteArray>()

    init {
        thread(isDaemon = true, name = "stand-in-printer") {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                client.use { jobs.add(it.getInputStream().readBytes()) }
            }
        }
    }

    /** The bytes of the next connection that closed; a connect probe that sent nothing gives an empty array. */
    fun nextJob(): ByteArray = jobs.poll(10, TimeUnit.SECONDS) ?: error("The printer received no connection")

    override fun close() = server.close()
}
