/*
 * Pairs an endpoint address with a display label.
 */
package com.welriro.nativeapp

internal data class NativeCameraDiscovered(
    val endpoint: String,
    val label: String,
)
