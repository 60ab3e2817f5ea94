/*
 * Creates sockets that only ever connect to one fixed host and port. Every creation path ends in
 * the anonymous socket's connect, which validates the requested endpoint and then dials the pinned
 * address. When a replay range is given, each socket wraps its streams with NativeRtspReplay.
 * Created sockets are tracked so close can shut them all, after which validation refuses every
 * further connect.
 */
package com.welriro.nativeapp

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.Collections
import javax.net.SocketFactory

/**
 * Pins every socket it creates to the exact host and port it was built for.
 */
internal class NativeCameraSocketFactory(
    private val host: String,
    private val port: Int,
    private val allowed: () -> Unit,
    private val replay: NativeCameraReplayRange? = null
) : SocketFactory(), Closeable {
    /**
     * Volatile so a close on one thread is seen by validate on others; once set, validate throws
     * IllegalStateException.
     */
    @Volatile private var closed = false
    /**
     * Iterating a synchronized set requires holding its monitor, which is why close locks it
     * explicitly.
     */
    private val sockets = Collections.synchronizedSet(mutableSetOf<Socket>())

    override fun createSocket(): Socket =
        object : Socket() {
            // Built per socket only when a replay range was given; otherwise both stream getters
            // return the plain streams.
            private val replayWire = replay?.let {
                NativeRtspReplay(this@NativeCameraSocketFactory.host, this@NativeCameraSocketFactory.port, it)
            }
            private var replayInput: InputStream? = null
            private var replayOutput: OutputStream? = null

            // Caches the wrapper, so repeated calls return the same stream instead of wrapping the
            // raw one again.
            override fun getInputStream(): InputStream =
                replayWire?.let { wire -> replayInput ?: wire.input(super.getInputStream()).also { replayInput = it } }
                    ?: super.getInputStream()

            override fun getOutputStream(): OutputStream =
                replayWire?.let { wire -> replayOutput ?: wire.output(super.getOutputStream()).also { replayOutput = it } }
                    ?: super.getOutputStream()

            // The caller's timeout is ignored and 4000 ms is always used; hostString must equal
            // the pinned host text exactly, so a hostname does not match a pinned IP literal.
            override fun connect(endpoint: SocketAddress?, timeout: Int) {
                val inet = endpoint as? InetSocketAddress ?: error("Invalid camera socket destination.")
                validate(inet.hostString, inet.port)
                // Always connect to the pinned destination, whatever endpoint was requested.
                super.connect(
                    InetSocketAddress(
                        InetAddress.getByName(this@NativeCameraSocketFactory.host),
                        this@NativeCameraSocketFactory.port
                    ),
                    4000
                )
            }

            override fun connect(endpoint: SocketAddress?) = connect(endpoint, 4000)
        }.also(sockets::add)

    /**
     * Validating before createSocket means a refused destination throws before any socket joins
     * the tracked set.
     */
    override fun createSocket(host: String, port: Int): Socket {
        validate(host, port)
        return createSocket().apply { connect(InetSocketAddress(host, port), 4000) }
    }

    override fun createSocket(
        host: String,
        port: Int,
        local: InetAddress?,
        localPort: Int
    ): Socket {
        validate(host, port)
        return createSocket().apply {
            // A null local address gives InetSocketAddress the wildcard address.
            bind(InetSocketAddress(local, localPort))
            connect(InetSocketAddress(host, port), 4000)
        }
    }

    /**
     * Passes the address as literal text, so this only matches when host was pinned as that same
     * literal.
     */
    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket(host.hostAddress.orEmpty(), port)

    override fun createSocket(
        host: InetAddress,
        port: Int,
        local: InetAddress?,
        localPort: Int
    ): Socket = createSocket(host.hostAddress.orEmpty(), port, local, localPort)

    /**
     * The closed check and the allowed hook run before the comparison, and privateIpv4 is applied
     * to the requested destination text.
     */
    fun validate(destination: String, targetPort: Int) {
        check(!closed) { "Camera stream was closed." }
        allowed()
        require(destination == host && targetPort == port && NativeCameraRules.privateIpv4(destination)) { "A camera stream redirect was refused." }
    }

    /**
     * Setting closed first makes any socket created during or after the loop fail when it
     * connects; runCatching stops one failing close from skipping the rest.
     */
    override fun close() {
        closed = true
        synchronized(sockets) {
            sockets.forEach { runCatching(it::close) }
            sockets.clear()
        }
    }
}
