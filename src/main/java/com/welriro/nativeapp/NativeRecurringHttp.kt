/*
 * HTTPS transport for collections requests, with limits on route, method, body size, token shape,
 * header names, redirects and response size. `active` holds the connection in flight so that
 * `cancel`, which may run on another thread, can disconnect it. The volatile `closed` flag blocks
 * new requests and stops a response that is still being read.
 */
package com.welriro.nativeapp

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class NativeRecurringHttp : NativeRecurringTransport, AutoCloseable {
    @Volatile private var active: HttpsURLConnection? = null
    @Volatile private var closed = false

    override fun request(
        path: String,
        method: String,
        token: String,
        body: ByteArray?,
        headers: Map<String, String>,
    ): NativeCloudResponse {
        check(!closed)
        NativeRecurringProtocol.route(path)
        require(method in setOf("GET", "POST") && (body?.size ?: 0) <= 32_768)
        // The token must be exactly 43 characters of letters, digits, underscore or hyphen.
        require(Regex("[A-Za-z0-9_-]{43}").matches(token))
        val connection = URL("${NativeRecurringProtocol.endpoint()}$path").openConnection() as HttpsURLConnection
        active = connection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Redirects are not followed, so a 3xx status reaches 168 and is refused.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            headers.forEach { (key, value) ->
                require(key in setOf("Content-Type", "X-IVB-Entitlement", "X-IVB-Installation"))
                connection.setRequestProperty(key, value)
            }
            if (body != null) {
                connection.doOutput = true
                // Fixed-length mode sends the body with a known length instead of buffering it
                // first.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status in 300..399) {
                throw IllegalArgumentException("Collections redirects are refused. Check hosting before retrying.")
            }
            // An unknown length reads as -1 and passes here. The loop's own cap then bounds the
            // size.
            require(connection.contentLengthLong <= 8L * 1024 * 1024)
            // The error stream keeps the JSON of a failure readable. When it is null, the result
            // is an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // A `close` from another thread ends the read between chunks.
                        check(!closed)
                        // The cap is 8 × 1024 × 1024 = 8,388,608 bytes. It is checked before
                        // writing, so the buffer never grows past it.
                        require(output.size() + count <= 8 * 1024 * 1024) {
                            "Collections response is too large."
                        }
                        output.write(buffer, 0, count)
                    }
                }.toByteArray()
            } ?: ByteArray(0)
            return NativeCloudResponse(status, bytes)
        } finally {
            // `active` is cleared so that a later `cancel` does not touch a finished connection.
            active = null
            connection.disconnect()
        }
    }

    fun cancel() {
        // Disconnecting makes a blocked read or write in `request` fail, which ends that request.
        active?.disconnect()
        active = null
    }

    override fun close() {
        closed = true
        cancel()
    }
}
