/*
 * Keeps a cloud session and keys derived from the password in memory, and runs backup status
 * checks, listing, review, upload and recovery through the transport and the local journal. A
 * generation counter is bumped whenever secrets are cleared or the client closes. Operations
 * capture it before network work and recheck it afterwards, so a result that arrives after
 * sign-out or a lock is rejected. Uploads keep a pending record with its ciphertext in the journal
 * before sending. A later reconcile can then either confirm that the server holds that exact
 * ciphertext or resend the same bytes against the same expected revision.
 */
package com.welriro.nativeapp

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the cloud session and the password-derived keys in memory and drives
 * encrypted backup upload, review and recovery through the cloud protocol.
 */
class NativeCloudClient(
    private val transport: NativeCloudTransport,
    private val journal: NativeCloudJournal,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AutoCloseable {
    // Guards account, token, expiry, proof and both keys so readers see them as one consistent
    // set; Java monitors are reentrant, so nested identity() calls under this lock do not
    // deadlock.
    private val secretLock = Any()
    private var account: String? = null
    private var token = ""
    private var expiresAt = 0L
    private var proof: CharArray? = null
    // Set together with account in signIn and cleared together in clearSecrets, so a non-null
    // account implies both keys are present.
    private var backupKey: ByteArray? = null
    private var syncKey: ByteArray? = null
    // Session generation: incremented by every clearSecrets and by close; callers compare a
    // captured value against it to detect that the session changed underneath them.
    private val epoch = AtomicLong(0L)
    // Volatile so the flag set by close is seen by threads that check it without holding
    // secretLock.
    @Volatile
    private var closed = false

    fun identity(): String? = synchronized(secretLock) { account }
    fun sessionGeneration(): Long = epoch.get()
    // Fails if the client is closed, the generation moved, or nobody is signed in. For example,
    // capturing generation 3 and then calling lock() moves it to 4, so requireGeneration(3)
    // throws.
    fun requireGeneration(expected: Long) {
        if (closed || epoch.get() != expected || identity() == null) {
            throw IllegalStateException(
                "The cloud account changed. Sign in and review this operation again.",
            )
        }
    }

    // The epoch is bumped before taking the lock, so any operation that captured the old value
    // fails its next check even if it is still waiting for secretLock. Arrays are zero-filled
    // before being dropped.
    private fun clearSecrets() {
        epoch.incrementAndGet()
        synchronized(secretLock) {
            account = null
            token = ""
            expiresAt = 0L
            proof?.fill('\u0000')
            proof = null
            backupKey?.fill(0); backupKey = null
            syncKey?.fill(0); syncKey = null
        }
    }

    // Prefers the server's non-blank "error" text, cut to 500 characters. If the body is not JSON
    // or has no error, a 404 is reported as a missing service and any other status gets a generic
    // message. It always throws.
    private fun failure(response: NativeCloudResponse): Nothing {
        val message = runCatching {
            response.json().optString("error")
        }.getOrNull()?.takeIf(String::isNotBlank)?.take(500)
            ?: if (response.status == 404) {
                "The native cloud service is not installed yet."
            } else {
                "Cloud request failed (${response.status}). No success was confirmed."
            }
        throw NativeCloudFailure(message, response.status)
    }

    // Every transport call goes through here, so any status outside 200..299 becomes a
    // NativeCloudFailure.
    private fun call(
        route: String,
        method: String = "GET",
        auth: String = "",
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
    ): NativeCloudResponse {
        if (closed) throw IllegalStateException("Cloud session is closed.")
        return transport.request(route, method, auth, body, headers)
            .also { if (it.status !in 200..299) failure(it) }
    }

    // Rejects servers whose status does not name this backup service and format, or whose maxBytes
    // is below 49, the smallest ciphertext download accepts.
    fun status(): JSONObject {
        val status = call("/native/v1/status").json()
        require(
            status.optString("service") == "iv-native-encrypted-backup-v1" &&
                status.optString("format") == "IVBN1" && status.optInt("maxBytes") >= 49,
        ) { "This hosting needs the native backup update. Your offline business is unchanged." }
        return status
    }

    // Clears any earlier session first and reads the generation afterwards. A lock or close during
    // the network exchange therefore cancels the commit below. The password array is always zeroed
    // on exit.
    fun signIn(rawEmail: String, password: CharArray, invitation: String = ""): JSONObject {
        clearSecrets()
        val generation = epoch.get()
        var localProof: CharArray? = null
        var localBackupKey: ByteArray? = null
        var localSyncKey: ByteArray? = null
        try {
            val normalizedEmail = NativeCloudProtocol.email(rawEmail)
            // Confirms the service before deriving keys from the password.
            status()
            localProof = NativeCloudProtocol.authProof(password, normalizedEmail)
            localBackupKey = NativeCloudProtocol.encryptionKey(password, normalizedEmail)
            localSyncKey = NativeCloudProtocol.syncKey(password, normalizedEmail)
            val payload = JSONObject()
                .put("email", normalizedEmail)
                .put("proof", String(localProof))
            // A non-blank invitation switches the request from login to register.
            if (invitation.isNotBlank()) payload.put("invite", invitation.trim())
            val body = payload.toString().toByteArray(Charsets.UTF_8)
            val session = try {
                call(
                    if (invitation.isBlank()) "/native/v1/login" else "/native/v1/register",
                    method = "POST",
                    body = body,
                    headers = mapOf("Content-Type" to "application/json"),
                ).json()
            } finally {
                // The request body holds the proof in plain form, so it is zeroed whether or not
                // the call succeeds.
                body.fill(0)
            }
            val tokenValue = session.getString("token")
            // The token must be exactly 43 characters from the URL-safe base64 alphabet.
            require(Regex("[A-Za-z0-9_-]{43}").matches(tokenValue)) { "Invalid cloud session response." }
            val expiry = session.getLong("expiresIn")
            // Lifetime is in seconds; 900 gives expiresAt = now + 900000 ms.
            require(expiry in 1..900) { "Invalid cloud session response." }
            synchronized(secretLock) {
                if (closed || epoch.get() != generation) {
                    throw IllegalStateException("Cloud sign-in was cancelled.")
                }
                account = normalizedEmail
                token = tokenValue
                expiresAt = now() + session.getLong("expiresIn") * 1000
                proof = localProof
                // Nulling each local after handing it to the fields stops the catch block from
                // zeroing arrays that are now stored.
                localProof = null
                backupKey = localBackupKey
                localBackupKey = null
                syncKey = localSyncKey
                localSyncKey = null
            }
            return JSONObject().put("email", normalizedEmail).put("expiresIn", session.getLong("expiresIn"))
        } catch (failure: Throwable) {
            localProof?.fill('\u0000'); localBackupKey?.fill(0); localSyncKey?.fill(0); throw failure
        } finally {
            password.fill('\u0000')
        }
    }

    // Returns the stored token while more than 30 s of its lifetime remains. With 45000 ms left it
    // is reused; with 20000 ms left the client logs in again using a copy of the stored proof.
    private fun ensureSession(): String {
        val generation = epoch.get()
        val (email, localProof, _) = synchronized(secretLock) {
            val email = account ?: throw IllegalStateException("Sign in to cloud first.")
            if (closed) throw IllegalStateException("Sign in to cloud first.")
            // Non-local return from the inline synchronized block: the token is read and returned
            // while the lock is held.
            if (expiresAt - now() > 30_000L && token.isNotEmpty()) return token
            val copy = proof?.copyOf() ?: throw IllegalStateException("Sign in to cloud again.")
            Triple(email, copy, token)
        }
        try {
            val payload = JSONObject().put("email", email).put("proof", String(localProof))
                .toString().toByteArray(Charsets.UTF_8)
            val response = try {
                call("/native/v1/login", "POST", body = payload, headers = mapOf("Content-Type" to "application/json"))
            } finally {
                payload.fill(0)
            }
            val session = response.json()
            val fresh = session.getString("token")
            require(Regex("[A-Za-z0-9_-]{43}").matches(fresh))
            val expiry = session.getLong("expiresIn")
            require(expiry in 1..900)
            synchronized(secretLock) {
                // The new token is stored only if the generation still matches, so a session
                // cleared during re-login is not revived.
                requireGeneration(generation)
                token = fresh
                expiresAt = now() + session.getLong("expiresIn") * 1000
            }
            return fresh
        } finally {
            // Only the copy is zeroed; the stored proof stays for later refreshes.
            localProof.fill('\u0000')
        }
    }

    fun authenticatedRequest(
        route: String,
        method: String = "GET",
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
    ): NativeCloudResponse {
        // Only routes under the native prefix without ".." are sent with the token.
        require(route.startsWith("/native/v1/") && ".." !in route)
        val generation = epoch.get()
        val authorization = ensureSession()
        // Generation is checked before the call and again after it, so a response that arrives
        // after sign-out or a lock is discarded with an exception.
        requireGeneration(generation)
        return call(route, method, authorization, body, headers).also { requireGeneration(generation) }
    }

    fun <T> withAuthenticatedToken(block: (String) -> T): T {
        val generation = epoch.get()
        val authorization = ensureSession()
        requireGeneration(generation)
        return block(authorization).also { requireGeneration(generation) }
    }

    // Passes the block a copy of the backup or sync key, chosen by purpose, and zeroes the copy
    // afterwards even if the block throws. The non-null assertion relies on the keys being set
    // whenever account is set.
    fun <T> withDerivedKey(purpose: String, block: (String, ByteArray) -> T): T {
        val generation = epoch.get()
        val snapshot = synchronized(secretLock) {
            val email = account ?: throw IllegalStateException("Sign in to cloud first.")
            if (closed) throw IllegalStateException("Sign in to cloud first.")
            val key = when (purpose) {
                "NATIVE-BACKUP" -> backupKey
                "SYNC" -> syncKey
                else -> throw IllegalArgumentException("Unsupported cloud key purpose.")
            }
            email to key!!.copyOf()
        }
        try {
            requireGeneration(generation)
            return block(snapshot.first, snapshot.second).also { requireGeneration(generation) }
        } finally {
            snapshot.second.fill(0)
        }
    }

    // Accepts at most 20 profiles. Each one must pass protocol metadata validation and have an id
    // not seen earlier in the list.
    fun list(): JSONArray {
        val profiles = authenticatedRequest("/native/v1/profiles").json().getJSONArray("profiles")
        require(profiles.length() <= 20) { "Too many cloud profiles were returned." }
        val seen = linkedSetOf<String>()
        for (index in 0 until profiles.length()) {
            val metadata = NativeCloudProtocol.metadata(profiles.getJSONObject(index))
            require(seen.add(metadata.getString("id"))) { "Duplicated cloud profile metadata." }
        }
        return profiles
    }

    // Returns the journal's saved state for the profile unchanged.
    fun localState(profile: String): JSONObject = journal.state(profile)

    // State with no email yet is unbound and passes. Once bound, the email must match and the
    // endpoint must equal the one this client writes.
    private fun checkBinding(state: JSONObject, email: String) {
        if (state.has("email")) {
            require(
                state.getString("email") == email &&
                    state.optString("endpoint") == "https://backup.example/api/cloud-backup",
            ) {
                "This local business is linked to another cloud account. Sign in to that account; no backup was replaced."
            }
        }
    }

    // The id goes through NativeCloudProtocol.id before it is placed in the path.
    private fun route(id: String) = "/native/v1/profiles/${NativeCloudProtocol.id(id)}/snapshot"

    private fun download(id: String): NativeCloudResponse {
        val response = authenticatedRequest(route(id), "GET")
        // Ciphertext must be between 49 bytes and MAX_BYTES (16 MiB).
        require(response.body.size in 49..NativeCloudProtocol.MAX_BYTES)
        // The declared hash must be 64 lowercase hex characters and equal the hash computed over
        // the received body.
        val declaredHash = response.headers["x-backup-hash"].orEmpty()
        require(
            Regex("[a-f0-9]{64}").matches(declaredHash) &&
                declaredHash == NativeCloudProtocol.hash(response.body),
        ) { "Cloud backup failed its download integrity check." }
        // Only validates that etag is a positive revision. Callers read the header again
        // themselves.
        response.headers["etag"]?.toLongOrNull()?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("Cloud backup revision is missing.")
        return response
    }

    // The generation is captured before download and stored in the review, so validateReview can
    // later reject a review made under another session.
    fun review(metadata: JSONObject): NativeCloudReview {
        val safeMetadata = NativeCloudProtocol.metadata(metadata)
        val generation = epoch.get()
        val response = download(safeMetadata.getString("id"))
        try {
            // The downloaded revision and size must match the listed metadata. If the backup was
            // replaced after listing, the review fails instead of decrypting a different backup.
            require(
                response.headers.getValue("etag").toLong() ==
                    safeMetadata.getLong("version") &&
                    response.body.size.toLong() == safeMetadata.getLong("bytes"),
            ) { "The cloud backup changed. Refresh the list before reviewing it." }
            return withDerivedKey("NATIVE-BACKUP") { email, key ->
                NativeCloudReview(
                    safeMetadata,
                    NativeCloudProtocol.decrypt(response.body, key, email),
                    email,
                    generation,
                )
            }
        } finally {
            // Ciphertext is zeroed once decryption has run or failed.
            response.body.fill(0)
        }
    }

    fun validateReview(review: NativeCloudReview) {
        requireGeneration(review.generation)
        require(identity() == review.email) {
            "The cloud account changed. Review this backup again."
        }
    }

    // Records in the journal which cloud id, version and account the local business was restored
    // from, after confirming the review still belongs to the current session.
    fun markRestored(profile: String, review: NativeCloudReview) {
        validateReview(review)
        journal.save(profile, JSONObject()
            .put("restoredFromId", review.metadata.getString("id"))
            .put("restoredFromVersion", review.metadata.getLong("version"))
            .put("restoredFromEmail", review.email))
    }

    // authorize is rerun before each stage that follows work that can take time. A profile with an
    // unresolved pending upload is sent to reconcile without a resend, so a second ciphertext is
    // never built on top of it.
    fun upload(profile: String, snapshot: JSONObject, authorize: () -> Unit): JSONObject {
        authorize()
        val email = identity() ?: throw IllegalStateException("Sign in to cloud first.")
        val generation = epoch.get()
        val state = journal.state(profile)
        checkBinding(state, email)
        if (state.has("pending")) return reconcile(profile, retryExactUpload = false, authorize)
        // The first upload of a profile gets a new random id and expected version 0.
        val id = state.optString("id").ifBlank { UUID.randomUUID().toString() }
        val expectedVersion = state.optLong("version", 0L)
        require(expectedVersion >= 0)
        val encrypted = withDerivedKey("NATIVE-BACKUP") { currentEmail, key ->
            NativeCloudProtocol.encrypt(snapshot, key, currentEmail)
        }
        try {
            authorize()
            requireGeneration(generation)
            val pending = JSONObject()
                .put("id", id)
                .put("expectedVersion", expectedVersion)
                .put("hash", NativeCloudProtocol.hash(encrypted))
                .put("bytes", encrypted.size)
                .put("email", email)
                .put("endpoint", "https://backup.example/api/cloud-backup")
            // Ciphertext is written before the state that refers to it is saved, so a saved
            // pending record has bytes that reconcile can resend.
            journal.writePending(profile, encrypted)
            state.put("email", email).put("endpoint", "https://backup.example/api/cloud-backup").put("pending", pending)
            journal.save(profile, state)
            authorize()
            requireGeneration(generation)
            return sendPending(profile, state, encrypted, authorize)
        } finally {
            encrypted.fill(0)
        }
    }

    // Requires that the signed-in account still matches the pending record. It saves the confirmed
    // id, version and time, and drops the pending record. Only then does it delete the stored
    // ciphertext, so a failure between the two leaves state already confirmed.
    private fun finish(
        profile: String,
        state: JSONObject,
        pending: JSONObject,
        version: Long,
        updatedAt: String,
        authorize: () -> Unit,
    ): JSONObject {
        authorize()
        require(identity() == pending.getString("email")) {
            "The cloud account changed. Keep the pending reference and reconnect."
        }
        val result = JSONObject()
            .put("id", pending.getString("id"))
            .put("version", version)
            .put("hash", pending.getString("hash"))
            .put("bytes", pending.getLong("bytes"))
            .put("updatedAt", updatedAt)
        state.put("id", result.getString("id")).put("version", version)
            .put("updatedAt", updatedAt).remove("pending")
        journal.save(profile, state)
        journal.clearPending(profile)
        return result
    }

    private fun sendPending(
        profile: String,
        state: JSONObject,
        encrypted: ByteArray,
        authorize: () -> Unit,
    ): JSONObject {
        val pending = state.getJSONObject("pending")
        // Resends only bytes whose hash matches the pending record.
        require(NativeCloudProtocol.hash(encrypted) == pending.getString("hash")) {
            "Pending cloud ciphertext is damaged. Do not create a replacement upload."
        }
        authorize()
        val response = try {
            // If-Match sends the expected revision, so the server can refuse the write if another
            // revision was stored meanwhile.
            authenticatedRequest(route(pending.getString("id")), "PUT", encrypted, mapOf(
                "Content-Type" to "application/octet-stream",
                "If-Match" to pending.getLong("expectedVersion").toString(),
                "X-Backup-Hash" to pending.getString("hash"),
            )).json()
        } catch (failure: NativeCloudFailure) {
            // A 409 conflict is resolved by reconcile without resending.
            if (failure.status != 409) throw failure
            return reconcile(profile, retryExactUpload = false, authorize)
        }
        // The server must echo the same id, hash and size with the revision one above the expected
        // one; expected 4 must come back as 5.
        require(
            response.getString("id") == pending.getString("id") &&
                response.getLong("version") == pending.getLong("expectedVersion") + 1L &&
                response.getString("hash") == pending.getString("hash") &&
                response.getLong("bytes") == pending.getLong("bytes"),
        ) { "The server did not confirm this exact backup. Keep the pending reference and check again." }
        return finish(
            profile,
            state,
            pending,
            response.getLong("version"),
            response.getString("updatedAt"),
            authorize,
        )
    }

    // Settles a pending upload by looking at the remote copy first. If the remote copy already
    // confirms the pending ciphertext, it finishes and marks the result recovered. The original
    // bytes are resent only when nothing else has replaced the expected revision and the caller
    // asked for a retry.
    fun reconcile(profile: String, retryExactUpload: Boolean, authorize: () -> Unit): JSONObject {
        authorize()
        val email = identity() ?: throw IllegalStateException("Sign in to cloud first.")
        val state = journal.state(profile)
        checkBinding(state, email)
        val pending = state.optJSONObject("pending") ?: return JSONObject().put("noPending", true)
        require(
            pending.getString("email") == email &&
                pending.getString("endpoint") == "https://backup.example/api/cloud-backup",
        )
        val remote: NativeCloudResponse? = try {
            download(pending.getString("id"))
        } catch (failure: NativeCloudFailure) {
            // A 404 means no remote copy exists; any other failure propagates.
            if (failure.status != 404) throw failure
            null
        }
        if (remote != null) {
            try {
                val remoteVersion = remote.headers.getValue("etag").toLong()
                if (NativeCloudProtocol.confirms(pending, remoteVersion, remote.body)) {
                    // The server's upload time is not available here, so the local clock is
                    // recorded.
                    val stamp = Instant.ofEpochMilli(now()).toString()
                    return finish(profile, state, pending, remoteVersion, stamp, authorize).put("recovered", true)
                }
                // A remote copy that does not confirm the pending upload must still be at the
                // expected revision. With expected 4, remote 4 means the upload never landed;
                // remote 5 means another upload won.
                require(remoteVersion == pending.getLong("expectedVersion")) {
                    "A different newer cloud backup exists. Download and review it; this device will not overwrite it."
                }
            } finally {
                remote.body.fill(0)
            }
        } else {
            // With no remote copy, only a first upload (expected 0) may be resent.
            require(pending.getLong("expectedVersion") == 0L) {
                "The expected cloud revision is missing. Keep the pending reference and contact support."
            }
        }
        require(retryExactUpload) {
            "This backup is still unconfirmed. Use Retry saved upload to resend only the original ciphertext and revision."
        }
        val encrypted = journal.readPending(profile)
        try {
            authorize()
            return sendPending(profile, state, encrypted, authorize)
        } finally {
            encrypted.fill(0)
        }
    }

    /**
     * Invalidates the server token when one is held, then always clears the
     * local session and key material.
     */
    fun signOut() {
        // The token is read under the lock but sent outside it, so the network call does not hold
        // secretLock.
        val authorization = synchronized(secretLock) { token }
        try {
            if (authorization.isNotEmpty()) {
                call("/native/v1/logout", "POST", authorization, ByteArray(0))
            }
        } finally {
            // Local secrets are cleared even if the logout call fails.
            clearSecrets()
        }
    }

    /** Proves possession of the current password and deletes remote cloud data only. */
    fun deleteAccount(password: CharArray, authorize: () -> Unit): JSONObject {
        var localProof: CharArray? = null
        var requestBody: ByteArray? = null
        try {
            authorize()
            val email = identity() ?: throw IllegalStateException("Sign in to the cloud account first.")
            val generation = epoch.get()
            // The proof is derived from the password supplied now, not the stored one, so the
            // request sends a proof of the current password.
            localProof = NativeCloudProtocol.authProof(password, email)
            requestBody = JSONObject()
                .put("email", email)
                .put("proof", String(localProof))
                .put("confirmation", "DELETE ALL CLOUD DATA")
                .toString().toByteArray(Charsets.UTF_8)
            authorize()
            requireGeneration(generation)
            val response = authenticatedRequest(
                "/native/v1/account",
                "DELETE",
                requestBody,
                mapOf("Content-Type" to "application/json"),
            ).json()
            // Only an explicit deleted=true counts as success.
            require(response.optBoolean("deleted")) {
                "Account deletion was not confirmed. Keep the local business and contact support."
            }
            return response
        } finally {
            // The local session is cleared whether or not deletion succeeded.
            password.fill('\u0000')
            // The proof and the request body both hold the plain proof, so both are zeroed.
            localProof?.fill('\u0000')
            requestBody?.fill(0)
            clearSecrets()
        }
    }

    /** Clears local secrets and cancels any active request. */
    fun lock() {
        // Secrets are cleared before cancelling, so a request that completes afterwards fails its
        // generation check.
        clearSecrets()
        (transport as? NativeCloudHttp)?.cancelActive()
    }

    // The closed flag is set first so call() refuses new requests. The epoch bump invalidates
    // in-flight operations before the transport is closed. Secrets are cleared even if closing the
    // transport throws.
    override fun close() {
        closed = true
        epoch.incrementAndGet()
        try {
            (transport as? AutoCloseable)?.close()
        } finally {
            clearSecrets()
        }
    }
}
