/*
 * Sends one HTTPS POST with a bearer token and reads the reply into memory. The open connection is
 * kept in active so cancel or close from another thread can disconnect it mid-request. The closed
 * flag is checked before connecting, after opening and between reads, so a closed transport stops
 * at the next chunk. Redirects are refused and the reply is capped at MAX_RESPONSE bytes.
 */
package com.welriro.nativeapp

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

internal class NativeOrganizationLicenseHttp : NativeOrganizationLicenseTransport, AutoCloseable {
    @Volatile private var active: HttpsURLConnection? = null
    @Volatile private var closed = false

    override fun request(token: String, body: ByteArray): NativeCloudResponse {
        check(!closed) { "Check failed." }
        // The token must be exactly 43 URL-safe base64 characters, and the body at most 65,536 /
        // 16 = 4,096 bytes.
        require(
            token.matches(Regex("[A-Za-z0-9_-]{43}")) &&
                body.size <= NativeOrganizationLicenseProtocol.MAX_RESPONSE / 16
        )
        // The system property points the client at another host of this service, such as a stand-in.
        val connection = URL(System.getProperty("native.organization.endpoint") ?: NativeOrganizationLicenseProtocol.ENDPOINT)
            .openConnection() as HttpsURLConnection
        active = connection
        try {
            check(!closed) { "Check failed." }
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.doOutput = true
            // Fixed-length mode sends body.size as the content length instead of buffering the
            // output.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            require(status !in 300..399) {
                "Organisation licence redirects are refused. Check hosting before retrying."
            }
            // An unknown length reads as -1 and passes this check, so the read loop enforces the
            // cap again.
            require(connection.contentLengthLong <= NativeOrganizationLicenseProtocol.MAX_RESPONSE) {
                "The organisation licence response is too large."
            }
            // Non-2xx replies are read from errorStream, which can be null and then yields an
            // empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.use {
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    check(!closed) { "Check failed." }
                    // For example, 60,000 bytes already buffered plus an 8,192-byte read makes
                    // 68,192, which is over 65,536 and throws.
                    require(out.size() + read <= NativeOrganizationLicenseProtocol.MAX_RESPONSE)
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            } ?: ByteArray(0)
            return NativeCloudResponse(status, responseBody)
        } finally {
            // Runs on every path, so cancel never sees a finished connection.
            active = null
            connection.disconnect()
        }
    }

    fun cancel() {
        active?.disconnect()
        active = null
    }

    override fun close() {
        closed = true
        cancel()
    }
}
