package com.welriro.nativeapp

/**
 * One choice of a select field: value is stored, label is shown.
 */
data class NativeOption(val value: String, val label: String)
