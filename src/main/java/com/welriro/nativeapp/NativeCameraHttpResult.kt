/*
 * Holds an HTTP status, its headers and the raw body bytes.
 */
package com.welriro.nativeapp

internal data class NativeCameraHttpResult(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
)
