/*
 * Persists per-business sync state as JSON, keyed by profile id.
 */
package com.welriro.nativeapp

import org.json.JSONObject

interface NativeSyncJournal {
    fun load(profile: String): JSONObject
    fun save(profile: String, state: JSONObject)
}
