/*
 * A single-method interface for sending one cloud request, so a lambda can supply it.
 */
package com.welriro.nativeapp

fun interface NativeCloudTransport {
    fun request(
        route: String,
        method: String,
        token: String,
        body: ByteArray?,
        headers: Map<String, String>
    ): NativeCloudResponse
}
