/*
 * Describes one input field as an immutable value: key and label, a type defaulting to "text",
 * validation limits, choice options, and flags for dynamic options or defaults.
 */
package com.welriro.nativeapp

data class NativeField(
    val key: String,
    val label: String,
    val type: String = "text",
    val required: Boolean = false,
    val options: List<NativeOption> = emptyList(),
    val readOnly: Boolean = false,
    val min: String? = null,
    val max: String? = null,
    val step: String? = null,
    val maxLength: Int? = null,
    val help: String? = null,
    val defaultValue: Any? = null,
    val dynamicOptions: Boolean = false,
    val dynamicDefault: Boolean = false,
)
