/*
 * Pairs a license payload with its guard JSON object.
 */
package com.welriro.nativeapp

import org.json.JSONObject

data class NativeLicenseVerified(val payload: JSONObject, val guard: JSONObject)
