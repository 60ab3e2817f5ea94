package com.welriro.nativeapp

/**
 * One action of a specialist module, with its form fields and the permissions it names.
 */
data class NativeAction(
    val id: String,
    val label: String,
    val fields: List<NativeField> = emptyList(),
    val permissions: List<String> = emptyList(),
)
