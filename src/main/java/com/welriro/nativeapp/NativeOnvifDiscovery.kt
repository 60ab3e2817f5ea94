/*
 * Sends one WS-Discovery Probe for ONVIF video transmitters over UDP, then collects replies until
 * five seconds pass, close() is called, 64 endpoints are found or 256 datagrams arrive. A reply is
 * parsed only if it comes from a private IPv4 sender and its RelatesTo matches the probe's
 * MessageID. Each advertised address becomes a discovered camera, keyed by endpoint text, so
 * repeats merge in first-seen order. The authorize callback runs before the probe, before each
 * receive and after the loop, so a throw from it aborts discovery.
 */
package com.welriro.nativeapp

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.UUID

internal class NativeOnvifDiscovery : Closeable {
    /**
     * Both fields are volatile because close() may run on a different thread from discover().
     */
    @Volatile private var closed = false
    @Volatile private var socket: DatagramSocket? = null

    fun discover(authorize: () -> Unit): List<NativeCameraDiscovered> {
        authorize()
        // After close(), every later call fails here with IllegalStateException.
        check(!closed)
        // A new ID is made for each call, so replies to earlier probes fail the RelatesTo match.
        val messageId = "urn:uuid:${UUID.randomUUID()}"
        val request = """
            <s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery"><s:Header><a:MessageID>$messageId</a:MessageID><a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action></s:Header><s:Body><d:Probe><d:Types xmlns:dn="http://www.onvif.org/ver10/network/wsdl">dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body></s:Envelope>
        """.trimIndent()
            .toByteArray(Charsets.UTF_8)
        val found = linkedMapOf<String, NativeCameraDiscovered>()
        val deadlineNanos = System.nanoTime() + DISCOVERY_TIMEOUT_MS * 1_000_000L
        DatagramSocket().also { active ->
            socket = active
            // The 600 ms timeout wakes the loop to recheck closing, the deadline and
            // authorization. Because of this, the loop can run up to 600 ms past the deadline.
            active.soTimeout = 600
            try {
                active.send(DatagramPacket(request, request.size, probeTarget))
                var received = 0
                while (!closed && System.nanoTime() < deadlineNanos && found.size < MAX_DEVICES && received < MAX_RESPONSES) {
                    authorize()
                    val buffer = ByteArray(60_000)
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        active.receive(packet)
                    } catch (timeout: SocketTimeoutException) {
                        continue
                    }
                    // Every datagram counts, including ones rejected later, but timeouts do not.
                    received += 1
                    val sender = packet.address.hostAddress.orEmpty()
                    if (!NativeCameraRules.privateIpv4(sender)) continue
                    // A malformed reply is skipped here, so it does not end discovery.
                    runCatching {
                        // The copy is trimmed to the bytes actually received, not the full
                        // 60,000-byte buffer.
                        val envelope = NativeOnvifXml.parse(packet.data.copyOf(packet.length))
                        if (NativeOnvifXml.text(envelope, "RelatesTo") != messageId) {
                            return@runCatching
                        }
                        for (match in NativeOnvifXml.all(envelope, "ProbeMatch")) {
                            // Addresses are separated by whitespace, and at most 8 are taken per
                            // match.
                            val addresses = NativeOnvifXml.text(match, "XAddrs")
                                .split(Regex("\\s+"))
                                .take(8)
                            for (address in addresses) {
                                // Each address is converted separately, so one that fails is
                                // dropped without losing its siblings.
                                runCatching {
                                    val endpoint = NativeCameraRules.endpoint(address, fallbackHost = sender)
                                    found[endpoint.toString()] = NativeCameraDiscovered(
                                        endpoint.toString(),
                                        "ONVIF device · $sender"
                                    )
                                }
                            }
                        }
                    }
                }
                authorize()
            } finally {
                // This runs even when send, receive or authorize throws, so the socket never
                // outlives the call.
                active.close()
                socket = null
            }
        }
        return found.values.toList()
    }

    override fun close() {
        closed = true
        // Closing the socket stops a receive that is waiting; the socket is null when no discovery
        // is running.
        socket?.close()
    }

    companion object {
        private const val MULTICAST_ADDRESS = "239.255.255.250"
        private const val ONVIF_DISCOVERY_PORT = 3702
        private const val DISCOVERY_TIMEOUT_MS = 5_000L
        private const val MAX_DEVICES = 64
        private const val MAX_RESPONSES = 256

        /** Where the probe is sent: the WS-Discovery multicast group unless a test points it at a loopback responder. */
        @Volatile var probeTarget = InetSocketAddress(MULTICAST_ADDRESS, ONVIF_DISCOVERY_PORT)
    }
}
