/*
 * Holds one HTTP-style reply, and json() decodes the body as UTF-8 JSON text.
 */
package com.welriro.nativeapp

import org.json.JSONObject

data class NativeCloudResponse(
    val status: Int,
    val body: ByteArray,
    val headers: Map<String, String> = emptyMap()
) {
    fun json() = JSONObject(String(body, Charsets.UTF_8))
}
