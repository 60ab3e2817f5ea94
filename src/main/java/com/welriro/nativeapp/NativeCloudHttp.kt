/*
 * Sends one HTTPS request per call to an allowlisted service route and returns its status, body
 * and three response headers. The connection in flight is kept in a volatile field so another
 * thread can abort it through cancelActive or close. Close also sets a flag that blocks new
 * requests and is rechecked after the connection is published and while the body is read.
 * Redirects are never followed, and response size is capped both by Content-Length and by counting
 * the bytes read.
 */
package com.welriro.nativeapp

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class NativeCloudHttp : NativeCloudTransport, AutoCloseable {
    @Volatile private var connection: HttpsURLConnection? = null
    @Volatile private var closed = false

    override fun request(route: String, method: String, token: String, body: ByteArray?, headers: Map<String, String>): NativeCloudResponse {
        check(!closed) { "Cloud connection is closed." }
        // Snapshot routes need a 36-character id of lowercase hex and dashes; the check for two
        // slashes refuses empty segments such as sync/a//b, which the sync pattern alone would
        // accept.
        require(route.matches(Regex("/native/v1/(?:status|register|login|logout|account|profiles|profiles/[a-f0-9-]{36}/snapshot|sync/[a-zA-Z0-9_/-]+)")) && "//" !in route) {
            "Unsupported cloud route."
        }
        // Request bodies are capped at 16 MiB.
        require(method in setOf("GET", "POST", "PUT", "DELETE") && (body?.size ?: 0) <= 16 * 1024 * 1024)
        // The system property points the client at another host of this service, such as a stand-in.
        val base = System.getProperty("native.cloud.endpoint") ?: NativeCloudProtocol.ENDPOINT
        val next = (URL("$base$route").openConnection() as HttpsURLConnection)
        // Published before configuration so cancelActive can disconnect this request; the check
        // just after catches a close that happened between the first check and this assignment.
        connection = next
        try {
            check(!closed)
            next.requestMethod = method
            next.connectTimeout = 15_000
            next.readTimeout = 30_000
            next.instanceFollowRedirects = false
            next.useCaches = false
            next.setRequestProperty("Accept", "application/json, application/octet-stream")
            if (token.isNotEmpty()) next.setRequestProperty("Authorization", "Bearer $token")
            // Only five caller header names are allowed; any other fails with
            // IllegalArgumentException before the request is sent.
            headers.forEach { (name, value) ->
                require(name in setOf("Content-Type", "If-Match", "X-Backup-Hash", "X-Sync-Operation", "X-Sync-Hash"))
                next.setRequestProperty(name, value)
            }
            if (body != null) {
                next.doOutput = true
                // Fixed-length streaming declares the exact body length and sends the body without
                // buffering it whole inside the connection.
                next.setFixedLengthStreamingMode(body.size)
                next.outputStream.use { it.write(body) }
            }
            val status = next.responseCode
            require(status !in 300..399) { "Cloud redirects are refused. Check the service configuration." }
            // Successful snapshot and business-version downloads may be as large as an archive; everything else is capped at 1 MiB.
            val largeResponse = route.endsWith("/snapshot") || route.matches(Regex("/native/v1/sync/businesses/[a-f0-9-]{36}(?:/versions/[1-9][0-9]*)?"))
            // For example, a 200 GET on profiles/<id>/snapshot may return 16 MiB, but a 404 on
            // that route or a 200 on account is limited to 1 MiB.
            val maximum = if (status == 200 && method == "GET" && largeResponse) 16_777_216 else 1_048_576
            val length = next.contentLengthLong
            // Content-Length is -1 when the server omits it, so only declared lengths are checked
            // here, and the loop below enforces the cap on the bytes actually read.
            require(length < 0 || length <= maximum) { "Cloud response exceeds the supported size." }
            // errorStream can be null for an error status without a body, which yields an empty
            // byte array.
            val stream = if (status in 200..299) next.inputStream else next.errorStream
            val bytes = stream?.use { input ->
                ByteArrayOutputStream().also {
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        check(!closed)
                        require(it.size() + count <= maximum) { "Cloud response exceeds the supported size." }
                        it.write(buffer, 0, count)
                    }
                }.toByteArray()
            } ?: ByteArray(0)
            // Absent headers map to empty strings, so callers always find all three keys.
            return NativeCloudResponse(
                status,
                bytes,
                mapOf(
                    "etag" to (next.getHeaderField("ETag") ?: ""),
                    "x-backup-hash" to (next.getHeaderField("X-Backup-Hash") ?: ""),
                    "x-sync-hash" to (next.getHeaderField("X-Sync-Hash") ?: "")
                )
            )
        } finally {
            // Clears the shared field and releases the connection whether the request returned or
            // threw.
            connection = null
            next.disconnect()
        }
    }

    fun cancelActive() {
        // Aborts whatever request is in flight from another thread; with nothing active it does
        // nothing.
        connection?.disconnect()
        connection = null
    }

    override fun close() {
        // The flag is set before cancelling, so a request that already passed its first check
        // still stops at a later one.
        closed = true
        cancelActive()
    }
}
