/*
 * Immutable value pairing a recording's token and name with its source.
 */
package com.welriro.nativeapp

data class NativeCameraRecording(val token: String, val name: String, val source: String)
