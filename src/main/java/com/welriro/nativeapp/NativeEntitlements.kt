/*
 * Maps a session and tenant JSON pair to a set of capability names; denyAll grants none.
 */
package com.welriro.nativeapp

import org.json.JSONException
import org.json.JSONObject

fun interface NativeEntitlements {
    @Throws(JSONException::class)
    fun capabilities(session: JSONObject, tenant: JSONObject): Set<String>

    companion object {
        val denyAll = NativeEntitlements { _, _ -> emptySet() }
    }
}
