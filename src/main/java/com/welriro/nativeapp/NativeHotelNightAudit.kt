/*
 * Runs an automatic night audit about once a minute while started, calling the audit on the given
 * executor and delivering results or failures back on the main looper. start and stop must be
 * called on the main thread, and each bumps a generation counter so work begun earlier is
 * discarded. A busy flag, touched only on the main thread, keeps at most one audit in flight.
 */
package com.welriro.nativeapp

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import org.json.JSONObject

internal class NativeHotelNightAudit(
    private val executor: Executor,
    private val currentClient: () -> NativeLocalBusinessClient?,
    private val onResult: (JSONObject) -> Unit = {},
    private val onFailure: (String) -> Unit = {},
) {
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var active = false
    @Volatile private var generation = 0L
    private var busy = false
    // Holds the last reported failure message; an identical repeated failure is reported once, and
    // a delivered success clears it.
    private var lastFailure: String? = null
    private val tick = object : Runnable {
        override fun run() {
            runOnce()
            if (active) handler.postDelayed(this, 60_000L)
        }
    }

    fun start() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (active) return
        active = true
        generation += 1L
        handler.post(tick)
    }

    fun stop() {
        check(Looper.myLooper() == Looper.getMainLooper())
        active = false
        generation += 1L
        handler.removeCallbacks(tick)
    }

    private fun runOnce() {
        if (!active || busy) return
        val client = currentClient() ?: return
        val session = client.session() ?: return
        val expectedGeneration = generation
        busy = true
        var result: JSONObject? = null
        var failure: String? = null
        executor.execute {
            try {
                // Rechecked on the executor thread, so a run queued before stop, restart or
                // session end never calls the audit.
                if (active && generation == expectedGeneration && client.session() != null) {
                    result = client.specialist.automaticNightAudit(session)
                }
            } catch (error: Exception) {
                failure = error.message ?: "Automatic night audit needs review"
            }
            handler.post {
                busy = false
                // The outcome is dropped if the auditor stopped or restarted, or the client or its
                // session changed meanwhile; busy is cleared first so the next tick can run.
                if (!active || generation != expectedGeneration ||
                    currentClient() !== client || client.session() == null
                ) return@post
                failure?.let {
                    if (lastFailure != it) onFailure(it)
                    lastFailure = it
                    return@post
                }
                lastFailure = null
                result?.let(onResult)
            }
        }
    }
}
