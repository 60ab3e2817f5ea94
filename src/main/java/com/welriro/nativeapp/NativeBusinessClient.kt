/*
 * Declares the operations the app needs from a business backend, each answered as JSON, and the
 * client must be closed after use.
 */
package com.welriro.nativeapp

import java.io.Closeable
import org.json.JSONArray
import org.json.JSONObject

interface NativeBusinessClient : Closeable {
    /**
     * Defaults to false; only implementations that override it report themselves as local.
     */
    val isLocal: Boolean get() = false
    fun pairing(): JSONObject?
    fun session(): JSONObject?
    fun records(table: String): JSONArray
    fun businessInfo(): JSONObject
    fun status(): JSONObject
    fun pendingOperations(): JSONArray
    fun queryIntent(operationId: String): JSONObject
    fun serviceCall(operationId: String, service: String, method: String, params: JSONArray): JSONObject
    fun serviceRead(service: String, method: String, params: JSONArray): JSONObject
    fun cancel()
}
