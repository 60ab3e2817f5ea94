/*
 * Records who owns a backup export, taken from an owner session, so a later export can confirm the
 * same owner login still holds.
 */
package com.welriro.nativeapp

import org.json.JSONObject

data class NativeExportScope(
    val profile: String,
    val branch: String,
    val user: String,
    val credentialVersion: Long
) {
    fun requireCurrentOwner(session: JSONObject?) {
        // Data-class equality compares all four fields, so any change, including a new
        // credential_version, rejects the export.
        require(this == owner(session)) {
            "The business, branch or login changed. Create a new backup before exporting."
        }
    }

    companion object {
        fun owner(session: JSONObject?): NativeExportScope {
            require(session != null && session.optString("role") == "owner") {
                "Sign in as the business owner before exporting a backup."
            }
            return NativeExportScope(
                profile = session.getString("profile_id"),
                branch = session.getString("branch_id"),
                user = session.getString("user_id"),
                credentialVersion = session.optLong("credential_version", 1L)
            )
        }
    }
}
