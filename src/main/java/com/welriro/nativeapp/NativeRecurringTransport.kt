/*
 * Abstracts one authenticated call, returning a NativeCloudResponse for each request.
 */
package com.welriro.nativeapp

interface NativeRecurringTransport {
    fun request(
        path: String,
        method: String,
        token: String,
        body: ByteArray?,
        headers: Map<String, String>
    ): NativeCloudResponse
}
