/*
 * Keeps settled receipts by operation id in a per-profile file beside the vault's own. It caches
 * the parsed object after the first read. Every method locks the vault instance, the same lock
 * LanVault's synchronized methods take, so archive and vault changes never interleave.
 */
package com.welriro.nativeapp

import android.content.Context
import java.io.Closeable
import org.json.JSONObject

/**
 * Settled operation receipts moved out of the vault's log, kept so their ids are never reused
 * for other changes. Held in memory once read, until close.
 */
internal class LanReceiptArchive(context: Context, profileId: String, private val vault: LanVault) : Closeable {
    private val file = LanVault.file(context, profileId, "receipts")
    private var receipts: JSONObject? = null

    /**
     * An absent file reads as an empty object, which is then cached. A parse failure throws and
     * caches nothing.
     */
    private fun load(): JSONObject = receipts ?: (
        if (!file.present) JSONObject()
        else JSONObject(String(file.readFully(), Charsets.UTF_8))
    ).also { receipts = it }

    fun read(operationId: String): JSONObject? = synchronized(vault) { load().optJSONObject(operationId) }

    fun save(settled: List<Pair<String, JSONObject>>) = synchronized(vault) {
        // The work is done on a copy, so the cache changes only after the write succeeds. A
        // receipt for an id that is already saved replaces the old one.
        val next = JSONObject(load().toString())
        settled.forEach { (operationId, receipt) -> next.put(operationId, receipt) }
        LanVault.write(file, next)
        receipts = next
    }

    fun clear() = synchronized(vault) {
        file.delete()
        receipts = null
    }

    override fun close() = synchronized(vault) {
        receipts = null
    }
}
