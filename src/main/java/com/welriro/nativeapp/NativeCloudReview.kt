/*
 * Holds a decrypted backup for review, and close() removes every snapshot key, copying the key
 * list first.
 */
package com.welriro.nativeapp

import org.json.JSONObject

class NativeCloudReview(
    val metadata: JSONObject,
    val snapshot: JSONObject,
    val email: String,
    val generation: Long
) : AutoCloseable {
    override fun close() {
        snapshot.keys().asSequence().toList().forEach(snapshot::remove)
    }
}
