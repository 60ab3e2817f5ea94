/*
 * Groups a camera's nullable service strings; only search defaults to null.
 */
package com.welriro.nativeapp

internal data class NativeCameraServices(
    val media: String?,
    val media2: String?,
    val ptz: String?,
    val recording: String?,
    val replay: String?,
    val search: String? = null
)
