/*
 * Turns a session JSON object and a capability set into a camera scope. It refuses sample
 * businesses, roles other than owner or manager, a missing vision capability, and blank ids or a
 * version that is not positive.
 */
package com.welriro.nativeapp

import org.json.JSONObject

/**
 * Immutable authorization scope captured from a verified business session.
 */
internal data class NativeCameraScope(
    val profile: String,
    val branch: String,
    val user: String,
    val role: String,
    val credentialVersion: Long
) {
    companion object {
        fun capture(session: JSONObject?, capabilities: Set<String>): NativeCameraScope {
            // A null session throws IllegalStateException through error; every later check throws
            // IllegalArgumentException through require, each with its own message.
            val live = session ?: error("Sign in to your business before opening cameras.")
            require(!live.optBoolean("sample_mode") && !live.optString("profile_id").startsWith("SAMPLE-")) { "Live cameras are unavailable in sample businesses." }
            require(live.optString("role") in setOf("owner", "manager")) { "Camera access requires the business owner or manager." }
            require("vision" in capabilities) { "Cameras require this business's Medium or Large access, or its active trial." }
            return NativeCameraScope(
                live.getString("profile_id"),
                live.getString("branch_id"),
                live.getString("user_id"),
                live.getString("role"),
                live.getLong("credential_version")
            ).also {
                // Runs after getString and getLong, so absent keys have already thrown
                // JSONException; this catches ids that are present but blank, and a version of
                // zero or below.
                require(listOf(it.profile, it.branch, it.user).all(String::isNotBlank) && it.credentialVersion > 0) { "A verified business session is required." }
            }
        }
    }
}
