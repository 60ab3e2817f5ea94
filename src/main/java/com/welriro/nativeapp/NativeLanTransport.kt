/*
 * Sends one JSON request over HTTP/1.1 on a TLS socket from NativeTls and parses the JSON reply.
 * request checks the base address, route, method, token and body size, connects, hands the socket
 * and a normalized pin to NativeTls, checks the hostname, writes the request, then reads the
 * status line, the headers and a body framed by chunking, by Content-Length or by end of stream.
 * The active field holds the socket in use so that close() from another thread can abort a blocked
 * call. A shared daemon scheduler closes the socket if the whole exchange outlasts both timeouts.
 */
package com.welriro.nativeapp

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import org.json.JSONException
import org.json.JSONObject

class NativeLanTransport(
    private val connectTimeout: Int = 8000,
    private val readTimeout: Int = 35000,
    private val defaultPin: String = "",
) : Closeable {
    /**
     * Volatile so close() on another thread sees the current socket; request replaces the raw
     * socket with the TLS socket once it is wrapped.
     */
    @Volatile private var active: Socket? = null

    /**
     * Synchronized allows one request per instance at a time, while close() is not synchronized
     * and can still abort it.
     */
    @Synchronized
    fun request(base: String, route: String, method: String = "GET", token: String = "", body: JSONObject? = null, spkiPin: String = defaultPin): JSONObject {
        val uri = endpoint(base); val pin = NativeTls.normalizePin(spkiPin); require(validRoute(route) && method in setOf("GET", "POST")) { "Unsupported shop request" }
        // Only ASCII letters, digits, '-' and '_' are accepted, so the token cannot add header
        // lines; an empty token sends no Authorization header.
        require(token.length <= 200 && token.all { it.isLetterOrDigit() && it.code < 128 || it in "-_" }) { "Invalid pairing credential" }
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0); require(payload.size <= 1048576) { "Shop request is too large" }
        val host = uri.host; val port = if (uri.port < 0) 443 else uri.port; val socket = Socket(); active = socket
        // Closes the socket if the whole exchange outlasts both timeouts.
        val deadline = deadlines.schedule(Runnable { runCatching { socket.close() } }, connectTimeout.toLong() + readTimeout, TimeUnit.MILLISECONDS)
        var tls: SSLSocket? = null
        try {
            socket.connect(InetSocketAddress(host, port), connectTimeout); socket.soTimeout = readTimeout
            tls = NativeTls.socket(socket, host, port, pin); active = tls; tls.soTimeout = readTimeout; tls.startHandshake()
            // The host name is checked against the leaf certificate only after the handshake
            // completes.
            NativeTls.verifyHostname(host, tls.session.peerCertificates[0] as X509Certificate)
            // Connection: close lets a reply with no length be read until end of stream.
            val request = "$method $route HTTP/1.1\r\nHost: ${hostHeader(uri)}\r\nConnection: close\r\nAccept: application/json\r\nContent-Type: application/json\r\nContent-Length: ${payload.size}\r\n${if (token.isEmpty()) "" else "Authorization: Bearer $token\r\n"}\r\n"
            val output = tls.outputStream; output.write(request.toByteArray(Charsets.US_ASCII)); output.write(payload); output.flush()
            val input = tls.inputStream; val status = line(input, 4096)
            require(status.matches(Regex("HTTP/1\\.[01] [1-5][0-9]{2}( .*)?"))) { "Invalid shop response" }
            // The regex fixes the code's position, so "HTTP/1.1 204 No Content" gives substring(9,
            // 12) = "204". Each header line adds its length plus 2 for CRLF, up to 32768 bytes in
            // total.
            val code = status.substring(9, 12).toInt(); val headers = LinkedHashMap<String, String>(); var total = status.length; var out: ByteArrayOutputStream? = null
            while (true) { val current = line(input, 8192); total += current.length + 2; require(total <= 32768) { "Shop response headers are too large" }
                // A blank line ends the headers, and redirects are refused before any body is
                // read.
                if (current.isEmpty()) { require(code !in 300..399) { "Shop redirects are not allowed" }
                    require((headers["content-encoding"] ?: "") in listOf("", "identity")) { "Encoded shop responses are not supported" }
                    // A reply carrying both Transfer-Encoding and Content-Length is rejected
                    // rather than guessed at.
                    val transfer = headers["transfer-encoding"]?.lowercase(Locale.ROOT); require(transfer == null || transfer == "chunked") { "Unsupported transfer encoding" }; require(transfer == null || !headers.containsKey("content-length")) { "Ambiguous shop response framing" }
                    val buffer = ByteArrayOutputStream()
                    // The chunk size is hex before any ';' extension, so "1a;x=y" reads 26 bytes.
                    // The running total is capped at MAX_RESPONSE, each chunk must end in CRLF,
                    // and a zero chunk is followed by trailer lines up to a blank one.
                    if (transfer == "chunked") { while (true) { val size = line(input, 128).substringBefore(';').toLongOrNull(16) ?: throw LanFailure("Invalid shop chunk"); require(size in 0..MAX_RESPONSE.toLong() && buffer.size() + size <= MAX_RESPONSE) { "Shop response is too large" }; if (size == 0L) { var trailerBytes = 0; while (true) { val h = line(input, 8192); trailerBytes += h.length; require(trailerBytes <= 32768); if (h.isEmpty()) break }; break }; copyExact(input, buffer, size.toInt()); require(input.read() == 13 && input.read() == 10) { "Invalid shop chunk ending" } } }
                    else if (headers.containsKey("content-length")) copyExact(input, buffer, (headers["content-length"]?.toLongOrNull() ?: throw LanFailure("Invalid response length")).also { length -> require(length in 0..MAX_RESPONSE.toLong()) { "Shop response is too large" } }.toInt())
                    else { val data = ByteArray(8192); while (true) { val read = input.read(data); if (read < 0) break; require(buffer.size() + read <= MAX_RESPONSE); buffer.write(data, 0, read) } }
                    out = buffer; break
                }
                // Folded continuation lines and repeated names are refused, and names are stored
                // lowercased for the lookups above.
                require(':' in current && !current.startsWith(' ') && !current.startsWith('\t')) { "Malformed shop response headers" }; val name = current.substringBefore(':').lowercase(Locale.ROOT); val value = current.substringAfter(':').trim(); require(Regex("[a-z0-9-]+").matches(name) && name !in headers) { "Duplicate or invalid shop response header" }; headers[name] = value
            }
            // A body that is not a JSON object becomes null instead of throwing.
            val text = (out ?: throw IllegalArgumentException("Shop response headers are too large")).toString("UTF-8"); val result = try { JSONObject(text) } catch (e: JSONException) { null }
            // A 2xx reply with a non-JSON body reports code 0.
            if (result == null) { if (code in 200..299) throw LanFailure("The shop returned an invalid response. Check the saved operation before trying again.", 0, false) else throw LanFailure("The shop server refused this request (HTTP $code).", code, false) }
            // The server's error text is passed on only when ok is false and error is non-blank
            // and at most 400 characters; otherwise a generic message is used, and the third
            // argument records which.
            if (code in 200..299) return result else { val error = result.opt("error") as? String; val safe = result.opt("ok") == false && error != null && error.isNotBlank() && error.length <= 400; throw LanFailure(if (safe) error!! else "The shop server refused this request (HTTP $code).", code, safe) }
        }
        finally { deadline.cancel(false); runCatching { tls?.close() }; socket.close(); if (active === tls || active === socket) active = null }
    }

    /**
     * Reads up to CR, requires LF next, and allows only printable ASCII and tab; end of stream or
     * more than limit characters fails.
     */
    private fun line(input: InputStream, limit: Int): String { val out = ByteArrayOutputStream(); while (true) { val value = input.read(); require(value >= 0) { "Incomplete shop response" }; if (value == 13) { require(input.read() == 10); return out.toString("US-ASCII") }; require(value in 32..126 || value == 9); require(out.size() < limit); out.write(value) } }
    /**
     * Loops until exactly length bytes are copied; an early end of stream fails.
     */
    private fun copyExact(input: InputStream, output: ByteArrayOutputStream, length: Int) { val data = ByteArray(8192); var remaining = length; while (remaining > 0) { val read = input.read(data, 0, minOf(remaining, data.size)); require(read > 0) { "Incomplete shop response" }; output.write(data, 0, read); remaining -= read } }
    /**
     * Closing the socket makes a read blocked inside request throw.
     */
    override fun close() { runCatching { active?.close() }; active = null }

    companion object {
        /**
         * Matched against the path before any query; intent IDs are 8 to 64 characters from A-Z,
         * 0-9 and ". _ -".
         */
        private val ROUTE = Regex("/lan/v1/(identity|pair|status|intents|intents/[A-Z0-9._-]{8,64}|snapshot|changes)"); const val MAX_RESPONSE = 8 * 1024 * 1024
        /**
         * Uses one daemon thread for all instances; removeOnCancelPolicy drops cancelled deadlines
         * from its queue.
         */
        private val deadlines = ScheduledThreadPoolExecutor(1) { Thread(it, "ivb-lan-deadline").apply { isDaemon = true } }.apply { removeOnCancelPolicy = true }
        fun privateHost(host: String): Boolean { val parts = host.split('.').map { it.toIntOrNull() ?: return false }; if (parts.size != 4 || parts.any { it !in 0..255 } || parts.joinToString(".") != host) return false; return parts[0] == 10 || parts[0] == 127 || parts[0] == 192 && parts[1] == 168 || parts[0] == 172 && parts[1] in 16..31 || parts[0] == 169 && parts[1] == 254 }
        /**
         * Requires https with no user info, query or fragment, a path of "" or "/", and either a
         * private IPv4 host or a dotted DNS name that is not all digits and whose labels are 1 to
         * 63 characters.
         */
        fun endpoint(value: String): URI { val uri = URI(value); val host = uri.host.orEmpty(); val publicHost = host.length <= 253 && '.' in host && Regex("[0-9.]+").matches(host).not() && host.split('.').all { Regex("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?").matches(it) }; require(uri.scheme == "https" && uri.userInfo == null && uri.query == null && uri.fragment == null && (uri.path ?: "") in listOf("", "/") && (privateHost(host) || publicHost)) { "Use the shop's secure HTTPS address. Upgrade an older HTTP Shop Bridge before pairing; no credentials will be sent over HTTP." }; if (uri.port != -1) require(uri.port in 1..65535) { "Invalid shop port" }; return uri }
        /**
         * The default or missing port is left out, while port 8443 gives "host:8443".
         */
        internal fun hostHeader(endpoint: URI): String { val host = endpoint.host; val port = endpoint.port; return "$host${if (port != -1 && port != 443) ":$port" else ""}" }
        /**
         * Rejects spaces, control characters, backslashes, ".." and '#' before the route pattern
         * is checked.
         */
        fun validRoute(route: String): Boolean = route.length <= 4096 && route.all { it.code in 33..126 } && '\\' !in route && ".." !in route && '#' !in route && ROUTE.matches(route.substringBefore('?'))
    }
}
