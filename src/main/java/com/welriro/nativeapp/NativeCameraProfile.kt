/*
 * Immutable description of one camera media profile, with PTZ and source fields defaulting to off
 * or empty.
 */
package com.welriro.nativeapp

data class NativeCameraProfile(
    val token: String,
    val name: String,
    val media2: Boolean,
    val ptz: Boolean = false,
    val source: String = "",
    val ptzConfiguration: String = ""
)
