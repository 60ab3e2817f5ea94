package com.welriro.nativeapp

import java.net.URI
import java.security.MessageDigest

/**
 * Address, credential and text rules for the camera files. A refusal is an
 * IllegalArgumentException whose message names no address or credential, so the camera screen may
 * show it.
 */
internal object NativeCameraRules {
    /**
     * A camera address: one of schemes, a private IPv4 host (loopback included, as
     * NativeLanTransport.privateHost), no user-info or fragment, port absent or 1..65535. With
     * expectedHost the host must be exactly that one; with fallbackHost a host that is not a
     * private IPv4 literal is replaced by it.
     */
    fun endpoint(
        value: String,
        schemes: Set<String> = setOf("http", "https"),
        expectedHost: String? = null,
        fallbackHost: String? = null,
    ): URI {
        var uri = try {
            URI(value)
        } catch (_: Exception) {
            throw IllegalArgumentException("Enter a valid camera address.")
        }
        require(uri.scheme in schemes && uri.rawUserInfo == null && uri.rawFragment == null && uri.rawAuthority != null) {
            "Enter the camera address without username or password, using a supported protocol."
        }
        if (fallbackHost != null && !privateIpv4(uri.host.orEmpty())) {
            uri = URI(uri.scheme, null, fallbackHost, uri.port, uri.path, uri.query, null)
        }
        require(privateIpv4(uri.host.orEmpty())) { "Use the camera's private IPv4 address on your own network." }
        require(uri.port == -1 || uri.port in 1..65535) { "Enter a valid camera port." }
        require(expectedHost == null || uri.host == expectedHost) { "The address is not on this camera's host." }
        return uri
    }

    /**
     * Returns value when it fits in a header or SOAP field: at most 256 characters, no control
     * characters. Blank means no credentials.
     */
    fun credential(value: String): String {
        require(value.length <= 256 && value.none { it.code < 32 || it.code == 127 }) { "Camera usernames and passwords cannot contain control characters or exceed 256 characters." }
        return value
    }

    /** A saved channel: an RTSP stream or a DVRIP target on host. */
    fun channel(value: String, host: String): URI {
        val uri = endpoint(value, setOf("rtsp", "dvrip"), host)
        if (uri.scheme == "dvrip") NativeDvripProtocol.target(value, host) else stream(value, host)
        return uri
    }

    /** An RTSP address on host, as the player dials it. */
    fun stream(value: String, host: String): URI = endpoint(value, setOf("rtsp"), host)

    /** Lower-case hex of the digest of bytes. */
    fun digest(bytes: ByteArray, algorithm: String = "SHA-256"): String =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    fun privateIpv4(value: String): Boolean = NativeLanTransport.privateHost(value)

    /** Escapes value for XML element text and attribute values. */
    fun xml(value: String): String = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /** Camera-supplied text for display: no control or direction characters, at most 100 characters. */
    fun safeText(value: String): String =
        value.filterNot { Character.isISOControl(it) || it in "\u200E\u200F\u202A\u202B\u202C\u202D\u202E\u2066\u2067\u2068\u2069" }.trim().take(100)

    /** The channel address a vendor template gives for channel (1..256) on host:port. */
    fun manual(host: String, channel: Int, template: String, port: Int, substream: Boolean): String {
        require(channel in 1..256 && port in 1..65535) { "Choose a channel from 1 to 256 and a valid port." }
        val sub = if (substream) 1 else 0
        val address = when (template) {
            "Hikvision" -> "rtsp://$host:$port/Streaming/Channels/${channel}0${sub + 1}"
            "Dahua" -> "rtsp://$host:$port/cam/realmonitor?channel=$channel&subtype=$sub"
            "Uniview" -> "rtsp://$host:$port/unicast/c$channel/s$sub/live"
            "XMEye / iCSee (DVRIP)" -> "dvrip://$host:$port/?channel=${channel - 1}&subtype=$sub"
            else -> throw IllegalArgumentException("Enter the exact RTSP address for this template.")
        }
        return channel(address, host).toString()
    }
}
