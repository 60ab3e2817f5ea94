package com.welriro.nativeapp

import org.json.JSONObject

/**
 * Specialist workspaces grant by the same rules as the restaurant: explicit denials, then grants, then the role.
 */
internal object NativeLocalSpecialistPermissions {
    fun has(actor: JSONObject, permission: String): Boolean = NativeRestaurantProtocol.allows(actor, permission)
}
