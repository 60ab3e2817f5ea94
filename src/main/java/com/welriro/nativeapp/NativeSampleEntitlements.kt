/*
 * Decides which capabilities a business session gets. Under the store lock it checks that the
 * given session and tenant still match the stored session, then grants the fixed "large" set to
 * sample profiles and asks the paid entitlements for any other profile.
 */
package com.welriro.nativeapp

import org.json.JSONObject

class NativeSampleEntitlements(private val store: NativeStore, private val paid: NativeEntitlements) : NativeEntitlements {
    override fun capabilities(session: JSONObject, tenant: JSONObject): Set<String> = synchronized(store) {
        val current = store.session() ?: error("Sign in to a business first")
        for (key in listOf("profile_id", "branch_id", "user_id", "role", "credential_version")) {
            // Values are compared as strings, so a key missing from both sides matches as "null".
            require(current.opt(key).toString() == session.opt(key).toString()) { "The business or login changed" }
        }
        require(tenant.getString("tenant_id") == current.getString("profile_id")) { "Business scope does not match" }
        if (store.isSampleProfile(current.getString("profile_id"))) NativeLicenseProtocol.capabilities("large")
        else paid.capabilities(session, tenant)
    }
}
