/*
 * Declares what the sync engine needs from the local business: capture and check snapshots, apply
 * one against an expected fingerprint, and join another.
 */
package com.welriro.nativeapp

import org.json.JSONObject

/**
 * The local business as NativeSyncEngine sees it. Every member authorizes on its own.
 */
interface NativeSyncBusinessStore {
    fun authorize()
    fun capture(): JSONObject
    fun validate(snapshot: JSONObject)
    fun apply(snapshot: JSONObject, expectedFingerprint: String)
    fun requireJoinAvailable(snapshot: JSONObject)
    fun join(snapshot: JSONObject): JSONObject
}
