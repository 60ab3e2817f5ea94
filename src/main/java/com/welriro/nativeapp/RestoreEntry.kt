/*
 * Pairs a type string with a JSON row; PriorReturnComparator sorts these.
 */
package com.welriro.nativeapp

import org.json.JSONObject

internal data class RestoreEntry(val type: String, val row: JSONObject)
