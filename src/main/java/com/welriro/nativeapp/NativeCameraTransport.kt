/*
 * Sends one SOAP POST to a camera over a fresh socket (plain or TLS) and returns the response
 * body, retrying once with a Digest or Basic Authorization header when the camera answers 401.
 * post validates the URL and action, then calls exchange. exchange connects, optionally wraps the
 * socket in TLS, writes the request and parses the response strictly with the companion helpers
 * line, readBody and copyBody. The socket in use is published in active so that close() from
 * another thread, or a shared 12-second watchdog, can abort blocked I/O.
 */
package com.welriro.nativeapp

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Budget for the status line plus all header lines, each header line counted with its two CRLF
 * bytes.
 */
private const val CameraHeaderLimit = 32 * 1024
/**
 * Cap applied both to the outgoing SOAP body and to the accumulated response body.
 */
private const val CameraBodyLimit = 2 * 1024 * 1024

/**
 * pin is passed through NativeTls.normalizePin for each HTTPS exchange, and clearLanAccepted is
 * the only way an http URL passes post.
 */
class NativeCameraTransport(
    private val expectedHost: String,
    private val pin: String = "",
    private val clearLanAccepted: Boolean = false,
) : Closeable {
    /**
     * Holds the plain socket and then the TLS socket that wraps it, so that close() and the
     * watchdog reach whichever layer is doing I/O.
     */
    @Volatile private var active: Socket? = null
    @Volatile private var closed = false

    fun post(url: String, action: String, body: ByteArray, user: String, password: String): ByteArray {
        val uri = NativeCameraRules.endpoint(url, expectedHost = expectedHost)
        require(uri.scheme == "https" || clearLanAccepted) { "HTTP camera access requires trusted-LAN confirmation." }
        // The action regex admits no quote, space, CR or LF, so the value cannot break out of the
        // quoted Content-Type and SOAPAction headers built in exchange.
        require(body.size <= CameraBodyLimit && Regex("https?://[A-Za-z0-9./_-]+").matches(action))
        // An empty authorization makes exchange omit the Authorization header entirely.
        var result = exchange(uri, action, body, "")
        if (result.status == 401 && user.isNotBlank()) {
            val challenge = result.headers["www-authenticate"].orEmpty()
            // The digest is computed over the same request target that exchange sends. For
            // example, an empty path with query a=1 gives "/?a=1".
            val path = uri.rawPath.ifBlank { "/" } + uri.rawQuery?.let { "?$it" }.orEmpty()
            val authorization = when {
                challenge.startsWith("Digest ", true) ->
                    NativeCameraDigest.authorization(challenge, "POST", path, user, password)
                // An empty challenge, or Basic over http, falls through to the else branch, so no
                // credentials leave the device unprotected.
                challenge.startsWith("Basic ", true) && uri.scheme == "https" ->
                    "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
                else -> throw IllegalStateException("This camera requires HTTPS or Digest authentication. Plain HTTP Basic credentials were not sent.")
            }
            // Each exchange opens a new connection, because every request carries Connection:
            // close.
            result = exchange(uri, action, body, authorization)
        }
        return when (result.status) {
            in 200..299 -> result.body
            // A 401 lands here if there is no user or if the retry with credentials also failed.
            401, 403 -> throw IllegalArgumentException("The camera refused authentication. Check its ONVIF user and permissions.")
            in 300..399 -> throw IllegalArgumentException("Camera redirects are refused; enter the exact camera service address.")
            else -> throw IllegalArgumentException("The camera could not complete this operation (HTTP ${result.status}).")
        }
    }

    private fun exchange(uri: URI, action: String, body: ByteArray, authorization: String): NativeCameraHttpResult {
        check(!closed) { "Camera connection was closed." }
        // A URI without an explicit port gets its default from the scheme.
        val port = if (uri.port < 0) if (uri.scheme == "https") 443 else 80 else uri.port
        val plain = Socket()
        active = plain
        // Hard deadline for the whole exchange: closing the sockets aborts any blocked I/O.
        val watchdog = deadlines.schedule({ runCatching { plain.close() }; runCatching { active?.close() } }, 12, TimeUnit.SECONDS)
        return try {
            plain.connect(InetSocketAddress(uri.host, port), 4_000)
            plain.soTimeout = 6_000
            val connection = if (uri.scheme == "https") {
                // TLS is layered over the already-connected plain socket, so the 4-second connect
                // timeout covers both schemes.
                val tls = NativeTls.socket(plain, uri.host, port, NativeTls.normalizePin(pin))
                active = tls
                tls.soTimeout = 6_000
                tls.startHandshake()
                // The hostname is checked against the leaf certificate only after the handshake
                // has produced a session.
                NativeTls.verifyHostname(uri.host, tls.session.peerCertificates[0] as X509Certificate)
                tls
            } else plain
            // This repeats the earlier check because close() may have run while the connect or
            // handshake was blocking.
            check(!closed) { "Camera connection was closed." }
            val path = uri.rawPath.ifBlank { "/" } + uri.rawQuery?.let { "?$it" }.orEmpty()
            // The port is omitted only when it is the scheme default. For example, https on 8443
            // gives "cam:8443", while https on 443 gives "cam".
            val hostHeader = uri.host + if ((port == 80 && uri.scheme == "http") || (port == 443 && uri.scheme == "https")) "" else ":$port"
            val header = "POST $path HTTP/1.1\r\nHost: $hostHeader\r\nConnection: close\r\nUser-Agent: WelriRo-Camera/0.3\r\nAccept: application/soap+xml, text/xml\r\nContent-Type: application/soap+xml; charset=utf-8; action=\"$action\"\r\nSOAPAction: \"$action\"\r\nContent-Length: ${body.size}\r\n${if (authorization.isNotBlank()) "Authorization: $authorization\r\n" else ""}\r\n"
            connection.getOutputStream().apply { write(header.toByteArray(Charsets.US_ASCII)); write(body); flush() }
            val input = connection.getInputStream()
            val status = line(input)
            require(Regex("HTTP/1\\.[01] [1-5][0-9]{2}( .*)?").matches(status)) { "Invalid camera HTTP response." }
            val headers = linkedMapOf<String, String>()
            var headerBytes = status.length
            while (true) {
                val rawLine = line(input)
                // The status line is counted without its CRLF, and each header line is counted
                // with it.
                headerBytes += rawLine.length + 2
                require(headerBytes <= CameraHeaderLimit)
                if (rawLine.isEmpty()) break
                // Lines starting with a space or tab are folded continuations, and these are
                // rejected rather than merged.
                require(rawLine.contains(':') && !rawLine.startsWith(' ') && !rawLine.startsWith('\t'))
                val key = rawLine.substringBefore(':').lowercase()
                require(Regex("[a-z0-9-]+").matches(key))
                val value = rawLine.substringAfter(':').trim()
                // Only www-authenticate may repeat, and a repeat is stored only if it is a Digest
                // challenge. So Basic followed by Digest keeps Digest, and Digest followed by
                // Basic also keeps Digest.
                if (key in headers) {
                    require(key == "www-authenticate") { "Duplicate camera response header." }; if (!value.startsWith("Digest", true)) continue
                }
                headers[key] = value
            }
            // Characters 9 to 11 of a validated status line are the code. For example, "HTTP/1.1
            // 401 Unauthorized" gives 401.
            NativeCameraHttpResult(status.substring(9, 12).toInt(), headers, readBody(input, headers))
        } catch (e: IllegalArgumentException) {
            // Protocol violations keep their own message.
            throw e
        } catch (_: Exception) {
            // IllegalStateException also ends up here, from check(!closed) and from bad chunk or
            // length values in readBody, and it is reported with this generic message.
            throw IllegalStateException("The camera connection failed or timed out. Check its LAN address, certificate and power.")
        } finally {
            // The watchdog is cancelled before the sockets are closed, and active is cleared so
            // that a later close() finds nothing to close.
            watchdog.cancel(false); runCatching { active?.close() }; runCatching { plain.close() }; active = null
        }
    }

    /**
     * closed is set before closing, so any exchange that has not yet passed its checks fails
     * instead of opening a new socket.
     */
    override fun close() { closed = true; runCatching { active?.close() } }

    companion object {
        /**
         * One daemon thread serves the deadlines of all instances and does not keep the JVM alive.
         */
        private val deadlines: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ivb-camera-deadline").apply { isDaemon = true } }

        /**
         * Reads one byte at a time so that no bytes past the line end are consumed from the
         * stream. At most limit bytes, including the CR, are accepted, and ISO-8859-1 makes the
         * string length equal that byte count.
         */
        fun line(input: InputStream, limit: Int = 8192): String {
            val output = ByteArrayOutputStream()
            while (true) {
                val value = input.read()
                require(value >= 0) { "Camera response ended early." }
                if (value == '\n'.code) {
                    val bytes = output.toByteArray()
                    require(bytes.isNotEmpty() && bytes.last().toInt() == 13) { "Invalid camera response framing." }
                    return String(bytes, 0, bytes.size - 1, Charsets.ISO_8859_1)
                }
                require(output.size() < limit) { "Camera response header is too large." }
                output.write(value)
            }
        }

        fun readBody(input: InputStream, headers: Map<String, String>): ByteArray {
            val output = ByteArrayOutputStream(); val encoding = headers["transfer-encoding"]?.lowercase()
            // The body is refused if it uses any content coding, any transfer coding other than
            // chunked, or both chunked and Content-Length.
            require((headers["content-encoding"] ?: "") in listOf("", "identity") && (encoding == null || encoding == "chunked") && (encoding == null || headers["content-length"] == null)) { "Unsupported camera response framing." }
            if (encoding == "chunked") {
                // At most 65,536 chunks are read, and each is also size-checked.
                repeat(65_536) {
                    // Chunk extensions after ';' are ignored. For example, "1a;x=1" gives 26
                    // bytes.
                    val size = line(input, 128).substringBefore(';').toLongOrNull(16) ?: throw IllegalStateException("Invalid camera response chunk.")
                    require(size in 0..CameraBodyLimit.toLong())
                    if (size == 0L) {
                        var trailers = 0
                        // Trailer lines are read and discarded until the blank line, up to 16 KiB
                        // of trailer text in total.
                        do { val trailer = line(input); trailers += trailer.length; require(trailers < 16 * 1024) } while (trailer.isNotEmpty())
                        return output.toByteArray()
                    }
                    // Each chunk's data must be followed by a bare CRLF.
                    copyBody(output, input, size.toInt()); require(line(input, 2).isEmpty())
                }
                throw IllegalArgumentException("Failed requirement.")
            }
            val length = headers["content-length"]
            // Without a length, the body runs until EOF, which the request's Connection: close
            // makes well-defined.
            if (length == null) {
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer); if (count < 0) return output.toByteArray()
                    require(output.size() + count <= CameraBodyLimit); output.write(buffer, 0, count)
                }
            }
            val contentLength = length.toLongOrNull() ?: throw IllegalStateException("Invalid camera response length.")
            require(contentLength in 0..CameraBodyLimit.toLong()); copyBody(output, input, contentLength.toInt())
            return output.toByteArray()
        }

        private fun copyBody(output: ByteArrayOutputStream, input: InputStream, length: Int) {
            // The bound includes bytes already buffered, so it also caps the total across chunks.
            require(length >= 0 && output.size() + length <= CameraBodyLimit) { "Camera response is too large." }
            val buffer = ByteArray(8192); var remaining = length
            while (remaining > 0) {
                val count = input.read(buffer, 0, minOf(remaining, buffer.size))
                require(count > 0) { "Camera response ended early." }
                output.write(buffer, 0, count); remaining -= count
            }
        }
    }
}
