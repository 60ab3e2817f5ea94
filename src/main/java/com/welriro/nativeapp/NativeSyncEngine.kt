/*
 * Keeps a local business store in three-way sync with an encrypted cloud replica, and records each
 * step in a per-business journal so interrupted work can resume. join downloads a chosen revision,
 * validates it and installs it. sync captures local data, merges it against the journaled base and
 * the latest cloud revision, then encrypts it and uploads it against the expected revision. Each
 * upload is first saved as a pending entry with an operation id. recover and send can then look up
 * its receipt and complete it through finish, which re-merges any edits made in the meantime. The
 * public operations serialize on one lock shared by every instance.
 */
package com.welriro.nativeapp

import java.time.Instant
import java.util.Base64
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class NativeSyncEngine(private val cloud: NativeCloudClient, private val journal: NativeSyncJournal, private val store: NativeSyncBusinessStore) {
    /**
     * The business id passes through NativeCloudProtocol.id before it is placed in the resource
     * path.
     */
    private fun route(id: String) = "/native/v1/sync/businesses/${NativeCloudProtocol.id(id)}"
    /**
     * A journal with no email field passes. Otherwise both its email and its endpoint must match
     * the current account and the configured endpoint, so state written under another sign-in is
     * refused.
     */
    private fun check(state: JSONObject, email: String) { require(!state.has("email") || (state.getString("email").contentEquals(email) && state.getString("endpoint").contentEquals("https://backup.example/api/cloud-backup"))) { "This business sync belongs to a different cloud account." } }

    fun state(id: String): JSONObject = journal.load(id)

    fun list(): JSONArray {
        // More than 20 businesses fails the require.
        val businesses = cloud.authenticatedRequest("/native/v1/sync/businesses").json().getJSONArray("businesses"); require(businesses.length() <= 20); val ids = linkedSetOf<String>()
        // Each entry must pass NativeCloudProtocol.metadata, and its id must be new: add returns
        // false on a duplicate id, which fails the require.
        for (i in 0 until businesses.length()) require(ids.add(NativeCloudProtocol.metadata(businesses.getJSONObject(i)).getString("id")))
        return businesses
    }

    /**
     * Returns null on a 404. Otherwise it returns the etag revision paired with the decrypted,
     * validated snapshot; when a version is requested, the etag must equal it.
     */
    private fun download(id: String, version: Long? = null): Pair<Long, JSONObject>? {
        val response = try { cloud.authenticatedRequest(route(id) + if (version == null) "" else "/versions/$version") } catch (error: NativeCloudFailure) { if (error.status == 404) return null else throw error }
        try {
            // Body must be 49 to MAX_FILE (16777216) bytes and match the x-sync-hash header before any
            // decryption is attempted.
            val revision = response.headers["etag"]?.toLongOrNull() ?: throw IllegalStateException("Sync revision is missing."); require(revision > 0 && (version == null || version == revision)); require(response.body.size in 49..NativeSyncProtocol.MAX_FILE && response.headers["x-sync-hash"] == NativeSyncProtocol.hash(response.body)) { "Sync download integrity check failed." }
            // The key is derived under "SYNC" and used with the account email. The snapshot's
            // profile id must equal the requested id, so one business's file cannot be installed
            // as another's.
            val plaintext = cloud.withDerivedKey("SYNC") { email, key -> NativeSyncProtocol.decrypt(response.body, key, email) }; require(plaintext.getJSONObject("profile").getString("id") == id) { "The encrypted business identity does not match." }; store.validate(plaintext); return revision to plaintext
        } finally { response.body.fill(0) }
    }

    fun join(metadata: JSONObject): JSONObject = synchronized(operationLock) {
        // Joining is refused while an upload is pending, when the journal belongs to another
        // account, or when a base already exists.
        val descriptor = NativeCloudProtocol.metadata(metadata); val id = descriptor.getString("id"); val email = cloud.identity() ?: throw IllegalStateException("Sign in to cloud first."); val generation = cloud.sessionGeneration(); val current = journal.load(id); require(!current.has("pending")) { "Resolve this business's saved sync request first." }; check(current, email); require(!current.has("base")) { "This device already linked this business. Sign in locally and use Sync now instead of joining it again." }
        // Only the exact revision named in the metadata is accepted. The session generation and
        // store authorization are checked again before anything is written.
        val snapshot = download(id, descriptor.getLong("version")) ?: throw IllegalStateException("The selected sync revision is unavailable."); cloud.requireGeneration(generation); store.authorize(); store.requireJoinAvailable(snapshot.second)
        val established = JSONObject().put("email", email).put("endpoint", "https://backup.example/api/cloud-backup").put("version", snapshot.first).put("base", snapshot.second)
        // Journal the join first so an interrupted join can be completed by the next sync.
        journal.save(id, JSONObject().put("email", email).put("endpoint", "https://backup.example/api/cloud-backup").put("joining", JSONObject().put("version", snapshot.first).put("base", snapshot.second)))
        // If store.join throws, the joining entry stays in the journal and the next sync promotes
        // it. On success it is replaced by the established base and version.
        cloud.requireGeneration(generation); store.authorize(); val result = store.join(snapshot.second); journal.save(id, established); result
    }

    fun sync(): JSONObject = synchronized(operationLock) {
        store.authorize()
        // The local snapshot is captured and validated first because its profile id selects the
        // journal entry.
        val local = store.capture(); store.validate(local); val id = local.getJSONObject("profile").getString("id"); val state = journal.load(id); val email = cloud.identity() ?: throw IllegalStateException("Sign in to cloud first."); check(state, email); val generation = cloud.sessionGeneration()
        if (state.has("joining")) {
            // Promotion happens only when the saved snapshot belongs to this business and no base
            // or pending entry exists; otherwise it throws and leaves the journal untouched.
            val joining = state.getJSONObject("joining"); val base = joining.getJSONObject("base"); require(base.getJSONObject("profile").getString("id") == id && !state.has("base") && !state.has("pending")) { "The interrupted join needs recovery; no data was replaced." }
            store.validate(base); store.authorize(); cloud.requireGeneration(generation); state.put("base", base).put("version", joining.getLong("version")).remove("joining"); journal.save(id, state)
        }
        // A saved upload is always resolved before any new merge begins.
        if (state.has("pending")) return recover(id, state)
        val remote = download(id); cloud.requireGeneration(generation); val merged: JSONObject; val expected: Long
        // With no base this is a first upload: expected is 0, and it is allowed only when the
        // cloud has no copy, so the local data is sent unchanged.
        if (!state.has("base")) { require(remote == null) { "This business already exists in cloud. Join its synced replica on the other device; an unrelated local copy cannot overwrite it." }; expected = 0; merged = local }
        else { require(remote != null && remote.first >= state.getLong("version")) { "The cloud revision moved backwards or disappeared. Keep working locally and contact support." }; expected = remote.first; merged = NativeSyncProtocol.merge(state.getJSONObject("base"), local, remote.second) }
        store.validate(merged); store.authorize(); cloud.requireGeneration(generation)
        // When the merge matches the remote by fingerprint, nothing is uploaded. The merged data
        // is applied locally, the base moves to the remote revision, and changed is false.
        if (remote != null && NativeSyncProtocol.fingerprint(merged) == NativeSyncProtocol.fingerprint(remote.second)) { store.apply(merged, NativeSyncProtocol.fingerprint(local)); state.put("base", merged).put("version", expected).put("updatedAt", Instant.now().toString()); journal.save(id, state); return JSONObject().put("version", expected).put("changed", false) }
        val envelope = cloud.withDerivedKey("SYNC") { account, key -> NativeSyncProtocol.encrypt(merged, key, account) }; try {
            // The pending entry keeps the encrypted payload, its hash, a random operation id, the
            // expected revision, and both the local and merged data for a later re-merge.
            cloud.requireGeneration(generation); store.authorize(); val pending = JSONObject().put("operation", UUID.randomUUID().toString()).put("expected", expected).put("hash", NativeSyncProtocol.hash(envelope)).put("payload", Base64.getEncoder().encodeToString(envelope)).put("local", local).put("merged", merged)
            // The journal is saved before the upload, so a crash after the PUT can be resolved by
            // looking up the operation id.
            state.put("email", email).put("endpoint", "https://backup.example/api/cloud-backup").put("pending", pending); journal.save(id, state); return send(id, state, envelope)
        } finally { envelope.fill(0) }
    }
    /**
     * The receipt must echo the business id, operation and hash, and its version must equal
     * expected plus one, e.g. expected 9 requires version 10.
     */
    private fun receipt(id: String, pending: JSONObject, value: JSONObject) { require(value.getString("id") == id && value.getString("operation") == pending.getString("operation") && value.getString("hash") == pending.getString("hash") && value.getLong("version") == pending.getLong("expected") + 1) { "Cloud did not confirm the original sync request. Keep its recovery reference." } }

    private fun finish(id: String, state: JSONObject, value: JSONObject): JSONObject {
        store.authorize(); val email = cloud.identity() ?: throw IllegalStateException("Sign in again."); check(state, email); val pending = state.getJSONObject("pending"); receipt(id, pending, value)
        // Local edits made after the upload was prepared survive: pending.local acts as the base,
        // the current capture as one side, and the uploaded merge as the other.
        val local = store.capture(); val merged = NativeSyncProtocol.merge(pending.getJSONObject("local"), local, pending.getJSONObject("merged")); store.validate(merged); store.apply(merged, NativeSyncProtocol.fingerprint(local))
        // The base becomes the uploaded merge rather than the result applied locally, so the next
        // sync treats later local edits as changes.
        state.put("base", pending.getJSONObject("merged")).put("version", value.getLong("version")).put("updatedAt", value.getString("updatedAt")).remove("pending"); journal.save(id, state); return value
    }
    private fun recover(id: String, state: JSONObject): JSONObject {
        store.authorize(); val email = cloud.identity() ?: throw IllegalStateException("Sign in again."); check(state, email); val pending = state.getJSONObject("pending")
        // A 404 means the operation never committed. Other failures propagate and keep the pending
        // entry.
        val committed = try { cloud.authenticatedRequest("/native/v1/sync/operations/${pending.getString("operation")}").json() } catch (error: NativeCloudFailure) { if (error.status == 404) null else throw error }
        if (committed != null) return finish(id, state, committed).put("recovered", true)
        // The saved payload is checked by size and hash, then resent with the same operation id
        // and hash.
        val envelope = Base64.getDecoder().decode(pending.getString("payload")); try { require(envelope.size in 49..NativeSyncProtocol.MAX_FILE && NativeSyncProtocol.hash(envelope) == pending.getString("hash")) { "The saved sync request is damaged. Preserve the recovery file." }; return send(id, state, envelope) } finally { envelope.fill(0) }
    }
    private fun send(id: String, state: JSONObject, payload: ByteArray): JSONObject {
        store.authorize(); val email = cloud.identity() ?: throw IllegalStateException("Sign in again."); check(state, email); val pending = state.getJSONObject("pending")
        // If-Match carries the expected revision. The operation id and hash headers are what the
        // receipt is later compared against.
        val committed = try { cloud.authenticatedRequest(route(id), "PUT", payload, mapOf("Content-Type" to "application/octet-stream", "If-Match" to pending.getLong("expected").toString(), "X-Sync-Operation" to pending.getString("operation"), "X-Sync-Hash" to pending.getString("hash"))).json() } catch (error: NativeCloudFailure) {
            if (error.status != 409) throw error
            // On conflict, the upload may still have landed; look up its receipt before giving up.
            val receipt = try { cloud.authenticatedRequest("/native/v1/sync/operations/${pending.getString("operation")}").json() } catch (receiptError: NativeCloudFailure) { if (receiptError.status == 404) null else throw receiptError }
            // With no receipt, the pending entry is dropped and saved, so the next sync downloads
            // and merges afresh; the 409 is kept as the cause.
            if (receipt == null) { state.remove("pending"); journal.save(id, state); throw IllegalStateException("Another device synced first. No local records were replaced. Sync again to review and merge its changes.", error) }; return finish(id, state, receipt)
        }
        return finish(id, state, committed)
    }
    /**
     * Being in the companion object, this lock is shared by every engine instance in the process.
     */
    companion object { private val operationLock = Any() }
}
