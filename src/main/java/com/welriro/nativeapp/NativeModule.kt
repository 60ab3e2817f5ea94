/*
 * Immutable description of one module: its text, an optional table, its fields, actions, routes
 * and sectors, a status defaulting to "metadata_only", and a sensitivity flag.
 */
package com.welriro.nativeapp

data class NativeModule(
    val id: String,
    val title: String,
    val group: String,
    val description: String,
    val table: String? = null,
    val fields: List<NativeField> = emptyList(),
    val actions: List<NativeAction> = emptyList(),
    val routes: List<String> = emptyList(),
    val sectors: List<String> = emptyList(),
    val status: String = "metadata_only",
    val notes: List<String> = emptyList(),
    val sensitive: Boolean = false
)
