/*
 * Holds one saved camera's settings and converts them to and from JSON. `from` reads every field,
 * then returns the result of `validated`, which throws through `require` on bad input. Checks on
 * the endpoint, credentials and stream addresses go to `NativeCameraRules`, and each stream
 * address is checked against the endpoint's host.
 */
package com.welriro.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal data class NativeCameraDevice(
    val id: String,
    val name: String,
    val endpoint: String,
    val username: String,
    val password: String,
    val pin: String = "",
    val clearLanAccepted: Boolean = false,
    val streams: List<Pair<String, String>> = emptyList(),
) {
    /**
     * Writes every field, including password and pin. Streams become an array of {name, uri}
     * objects, the same keys `from` reads back.
     */
    fun json(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("endpoint", endpoint)
            .put("username", username)
            .put("password", password)
            .put("pin", pin)
            .put("clearLanAccepted", clearLanAccepted)
            .put("streams", JSONArray(streams.map { JSONObject().put("name", it.first).put("uri", it.second) }))

    fun validated(): NativeCameraDevice {
        // The id must be exactly 36 characters, drawn only from lowercase hex digits and hyphens.
        require(id.matches(Regex("[a-f0-9-]{36}")) && name.isNotBlank() && name.length <= 100) { "Enter a camera name." }
        val uri = NativeCameraRules.endpoint(endpoint)
        require(uri.query == null) { "Camera service addresses cannot include a query." }
        // Any scheme other than https passes only when `clearLanAccepted` is true.
        require(uri.scheme == "https" || clearLanAccepted) { "Confirm that this is your trusted camera LAN before using HTTP/RTSP." }
        NativeCameraRules.credential(username)
        NativeCameraRules.credential(password)
        // Colons are stripped first, so "AB:CD:…" with 32 byte pairs leaves 64 hex digits and
        // passes.
        require(pin.isBlank() || pin.replace(":", "").matches(Regex("[a-fA-F0-9]{64}"))) { "Enter the exact SHA-256 certificate public-key fingerprint or leave it blank for normal HTTPS verification." }
        require(streams.size <= 256)
        streams.forEach { (streamName, media) ->
            require(streamName.isNotBlank() && streamName.length <= 100)
            NativeCameraRules.channel(media, uri.host)
        }
        // Returns the same instance, so callers can chain it after construction.
        return this
    }

    companion object {
        fun from(json: JSONObject): NativeCameraDevice {
            // A missing streams array yields an empty list. A row lacking a string name or uri
            // makes `getString` throw.
            val parsedStreams = json.optJSONArray("streams")?.let { rows ->
                (0 until rows.length()).map { index ->
                    val row = rows.getJSONObject(index)
                    row.getString("name") to row.getString("uri")
                }
            }.orEmpty()
            return NativeCameraDevice(
                id = json.getString("id"),
                name = json.getString("name"),
                endpoint = json.getString("endpoint"),
                username = json.getString("username"),
                password = json.getString("password"),
                pin = json.optString("pin"),
                clearLanAccepted = json.optBoolean("clearLanAccepted"),
                streams = parsedStreams,
            ).validated()
        }
    }
}
