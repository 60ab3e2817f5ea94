/*
 * Declares per-profile storage for JSON recovery metadata and for one pending archive as bytes.
 */
package com.welriro.nativeapp

import org.json.JSONObject

interface NativeCloudJournal {
    fun state(profile: String): JSONObject
    fun save(profile: String, value: JSONObject)
    fun writePending(profile: String, bytes: ByteArray)
    fun readPending(profile: String): ByteArray
    fun clearPending(profile: String)
}
