/*
 * Keeps one pending action per key in SharedPreferences as JSON holding a kind and a copy of the
 * command. save refuses to replace a different pending entry, and clear removes an entry only when
 * its operationId matches. Both commit synchronously and throw when the write fails. Methods are
 * synchronized on the instance, so the read-then-write steps do not interleave.
 */
package com.welriro.nativeapp

import android.content.SharedPreferences
import org.json.JSONObject

internal class NativePendingReference(private val preferences: SharedPreferences) {
    @Synchronized fun read(key: String): JSONObject? =
        preferences.getString(key, null)?.let(::JSONObject)

    @Synchronized fun save(key: String, kind: String, command: JSONObject) {
        val value = JSONObject().put("kind", kind).put("command", JSONObject(command.toString()))
        // Saving an identical entry again passes, so a retried save does not fail.
        val existing = read(key)
        check(existing == null || existing.toString() == value.toString()) {
            "Check and acknowledge the previous action before starting another."
        }
        check(preferences.edit().putString(key, value.toString()).commit()) {
            "The device could not save this action reference. Nothing was posted."
        }
    }

    @Synchronized fun clear(key: String, operationId: String) {
        // A missing entry means nothing is pending, so clearing it does nothing.
        val existing = read(key) ?: return
        check(existing.getJSONObject("command").getString("operationId") == operationId) {
            "The pending action changed. Reopen its saved result."
        }
        check(preferences.edit().remove(key).commit()) {
            "The acknowledgement could not be saved. Its original result remains available."
        }
    }
}
