/*
 * Keeps a JSON trial guard whose expiry is fixed at 120 hours after start and whose progress only
 * moves forward. start creates the guard, and observe validates it, rejects large clock rollbacks
 * and advances a high-water mark from wall and elapsed time.
 */
package com.welriro.nativeapp

import org.json.JSONObject

internal object NativeLicenseTrial {
    const val DURATION_MS = 120L * 60L * 60L * 1000L
    private const val BACKWARD_TOLERANCE_MS = 5L * 60L * 1000L

    fun start(
        profile: String,
        installation: String,
        wall: Long,
        elapsed: Long
    ): JSONObject = JSONObject()
        .put("profile", profile)
        .put("installation", installation)
        .put("started_at", wall)
        .put("expires_at", Math.addExact(wall, DURATION_MS))
        .put("highest_wall", wall)
        .put("elapsed", elapsed)

    fun observe(
        saved: JSONObject,
        profile: String,
        installation: String,
        wall: Long,
        elapsed: Long
    ): JSONObject {
        require(
            saved.getString("installation") == installation &&
                saved.getString("profile") == profile
        ) {
            "This installation’s trial belongs to a different business."
        }
        val start = saved.getLong("started_at")
        val expires = saved.getLong("expires_at")
        val highest = saved.getLong("highest_wall")
        val lastElapsed = saved.getLong("elapsed")
        require(
            start > 0 && expires == Math.addExact(start, DURATION_MS) &&
                highest >= start && lastElapsed >= 0 && elapsed >= 0
        ) { "The local trial guard is invalid." }
        // Up to five minutes of backward wall time is tolerated.
        require(wall + BACKWARD_TOLERANCE_MS >= highest) {
            "The device clock moved backwards. Correct the time before using trial tools."
        }
        // Adds the elapsed delta to highest. For example, highest 1000 with elapsed going from 50
        // to 80 gives 1030, while a smaller elapsed adds nothing.
        val elapsedWall = if (elapsed >= lastElapsed) {
            Math.addExact(highest, elapsed - lastElapsed)
        } else {
            highest
        }
        // Taking the maximum keeps a rolled-back clock from reducing progress.
        val monotonic = maxOf(wall, highest, elapsedWall)
        // Works on a copy and leaves saved unchanged.
        return JSONObject(saved.toString())
            .put("highest_wall", monotonic)
            .put("elapsed", elapsed)
            .put("active", monotonic < expires)
    }
}
