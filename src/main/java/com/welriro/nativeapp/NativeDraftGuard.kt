/*
 * Detects whether a form's inputs changed since construction by comparing fingerprints of the
 * whole view tree. Each text field, spinner and checkable button adds one entry tagged with its
 * view id, in depth-first order, and other views only pass through to their children. Any added,
 * removed or reordered input also makes the lists differ.
 */
package com.welriro.nativeapp

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner

import java.security.MessageDigest

class NativeDraftGuard(private val root: View) {
    /**
     * Captured once at construction, so the view tree must already hold its initial values.
     */
    private val baseline = snapshot(root)

    fun changed(): Boolean = snapshot(root) != baseline

    // Text fields are kept only as SHA-256 digests, not as plain text.
    private fun snapshot(view: View): List<String> {
        val own = when (view) {
            is EditText -> view.text.toString().toByteArray(Charsets.UTF_8).let { bytes ->
                try {
                    MessageDigest.getInstance("SHA-256").digest(bytes)
                        .joinToString("") { "%02x".format(it) }
                } finally {
                    bytes.fill(0)
                }
            }
            is Spinner -> "selection:${view.selectedItemPosition}"
            is CompoundButton -> "checked:${view.isChecked}"
            else -> null
        }
        return (own?.let { listOf("${view.id}:$it") } ?: emptyList()) + when (view) {
            is ViewGroup -> (0 until view.childCount).flatMap { snapshot(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
