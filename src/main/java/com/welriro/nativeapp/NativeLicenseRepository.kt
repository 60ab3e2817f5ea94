/*
 * Keeps per-business licence tokens, a single trial record and an installation id as JSON files in
 * the app's no-backup directory. Each file is an envelope whose body is signed with an HMAC-SHA256
 * key held in the Android keystore. Public operations first match the caller's session against the
 * live one from sessionProvider, and those that create or use a licence or trial also refuse
 * sample profiles. File reads, NativeLicenseProtocol verification and rewrites then run under the
 * repository's monitor. Each verification gets wall-clock time, elapsed realtime and the stored
 * guard, and the guard it returns is written back for the next check.
 */
package com.welriro.nativeapp

import android.content.Context
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import org.json.JSONObject

class NativeLicenseRepository(
    context: Context,
    private val sessionProvider: () -> JSONObject?,
    private val sampleProfileCheck: (String) -> Boolean = { false },
) : NativeEntitlements {
    // The directory is created on construction; if it is neither present nor creatable, check
    // throws IllegalStateException and the repository cannot be built.
    private val folder = File(context.applicationContext.noBackupFilesDir, "native-licensing-v1").also {
        check(it.isDirectory || it.mkdirs())
    }
    private val verifier = NativeLicenseProtocol()
    // AtomicFile writes to the base file and keeps a ".bak" copy while writing, so an interrupted
    // write rolls back to the previous content on the next read.
    private fun file(name: String) = AtomicFile(File(folder, name))
    // HMAC key kept in the Android keystore; created on first use.
    private val key by lazy {
        // The AndroidKeyStore must be loaded with a null parameter before getKey works; the key is
        // generated only when the alias has no SecretKey yet.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey) ?: KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore",
        ).apply {
            // The key is limited to signing and verifying with SHA-256, which matches the
            // "HmacSHA256" Mac used in signed.
            init(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).setDigests(KeyProperties.DIGEST_SHA256).build())
        }.generateKey()
    }
    // A fresh Mac is initialised on every call, so concurrent callers never share Mac state.
    private fun signed(raw: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(key)
        doFinal(raw.toByteArray())
    }
    private fun read(name: String): JSONObject? {
        val store = file(name)
        // Both the base file and its ".bak" backup are checked because openRead can recover from
        // the backup; null means no record exists at all.
        if (!store.baseFile.exists() && !File("${store.baseFile.path}.bak").exists()) return null
        val text = store.openRead().use { stream ->
            val output = ByteArrayOutputStream()
            val block = ByteArray(4096)
            while (true) {
                val read = stream.read(block)
                if (read < 0) break
                // The size is checked before each block is appended. For example, 61440 bytes
                // buffered plus a 4096-byte block reaches exactly 65536 and passes, but any
                // further byte throws.
                require(output.size() + read <= LICENSE_FILE_MAX_BYTES) { "Licence storage is too large." }
                output.write(block, 0, read)
            }
            String(output.toByteArray(), Charsets.UTF_8)
        }
        val envelope = JSONObject(text)
        val raw = envelope.getString("body")
        // The MAC is recomputed over the exact stored body string rather than re-serialised JSON,
        // so any edit to the body or the mac field makes this throw IllegalArgumentException.
        require(MessageDigest.isEqual(signed(raw), Base64.getDecoder().decode(envelope.getString("mac")))) {
            "Licence storage integrity failed. Import a fresh licence after support repairs the device guard."
        }
        return JSONObject(raw)
    }
    private fun write(name: String, value: JSONObject) {
        val raw = value.toString()
        // Envelope layout: "body" holds the serialised JSON text and "mac" holds the Base64 HMAC
        // of that text.
        val bytes = JSONObject().put("body", raw).put("mac", Base64.getEncoder().encodeToString(signed(raw))).toString().toByteArray()
        // Writes use the same cap as read, so every file written here can be read back.
        require(bytes.size <= LICENSE_FILE_MAX_BYTES)
        val store = file(name)
        val output = store.startWrite()
        try {
            output.write(bytes)
            store.finishWrite(output)
        } catch (e: Exception) {
            // failWrite drops the partial output and leaves the previous file in place before the
            // exception is rethrown.
            store.failWrite(output)
            throw e
        }
    }
    // @Synchronized locks the same monitor as the synchronized(this) blocks below, so calls made
    // from inside those blocks re-enter without blocking.
    @Synchronized fun installationId(): String {
        // A stored id must be "INSTALL-" plus 36 lowercase hex and dash characters, the shape
        // produced by UUID.randomUUID().toString().
        read("installation.json")?.let { return it.getString("installation_id").also { id -> require(id.matches(Regex("INSTALL-[a-f0-9-]{36}"))) } }
        val id = "INSTALL-${UUID.randomUUID()}"
        write("installation.json", JSONObject().put("installation_id", id))
        return id
    }
    // Each profile gets its own licence file, named from a hash of its id.
    private fun name(profile: String) = "licence-${NativeCloudProtocol.hash(profile.toByteArray())}.json"
    // Fields are compared as strings from opt, so a field missing on both sides compares equal
    // ("null" to "null"). Returns the live profile_id rather than the one passed in.
    private fun checked(session: JSONObject): String {
        val current = sessionProvider() ?: error("Sign in to the business first.")
        listOf("profile_id", "branch_id", "user_id", "role", "credential_version").forEach {
            if (current.opt(it).toString() != session.opt(it).toString()) {
                throw IllegalArgumentException("The business or login changed. Reopen subscription settings.")
            }
        }
        return current.getString("profile_id")
    }

    private fun requireCustomerTenant(profile: String) {
        // A profile counts as a sample either by its "SAMPLE-" prefix or when the injected check
        // says so; the default check never does.
        if (profile.startsWith("SAMPLE-") || sampleProfileCheck(profile)) {
            throw IllegalArgumentException(
                "Sample businesses cannot request licences or contact real payment services. Leave the sample to use your own business.",
            )
        }
    }

    // The tenant comes from the live session, and only an owner gets a request; request_id and
    // nonce are fresh random UUIDs on each call.
    fun activationRequest(session: JSONObject): JSONObject = checked(session).also {
        requireCustomerTenant(it)
        require(session.getString("role") == "owner") { "Only the owner can request a licence." }
    }.let {
        JSONObject()
            .put("version", 1)
            .put("request_id", "IVAR-${UUID.randomUUID()}")
            .put("tenant_id", it)
            .put("installation_id", installationId())
            .put("nonce", "NONCE-${UUID.randomUUID()}")
            .put("created_at", Instant.now().toString())
            .put("device_label", "Android native app")
            .put("platform", "android")
    }

    // The session is checked three times: before parsing, after the token is parsed, and after the
    // locked install, so a sign-out or switch during the call fails it.
    fun importLicense(session: JSONObject, input: String): JSONObject {
        val tenant = checked(session).also { requireCustomerTenant(it) }
        require(session.getString("role") == "owner") { "Only the owner can install a licence." }
        val token = NativeLicenseProtocol.token(input)
        checked(session)
        return synchronized(this) {
            val stored = read(name(tenant))
            val installation = installationId()
            // A first install verifies against an empty guard; otherwise the guard saved from the
            // last verification is passed.
            val accepted = verifier.verify(
                token, tenant, installation, System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), stored?.getJSONObject("guard") ?: JSONObject(),
            )
            // A successful import replaces any earlier token for this tenant.
            write(name(tenant), JSONObject().put("token", token).put("guard", accepted.guard))
            accepted.payload
        }.also { checked(session) }
    }

    // Without a licence file the result comes from the trial. With one, the stored token is
    // re-verified and its refreshed guard saved, so every status call rewrites the file.
    fun status(session: JSONObject): JSONObject {
        val tenant = checked(session)
        return synchronized(this) {
            val stored = read(name(tenant))
            if (stored == null) {
                trialStatus(tenant)
            } else {
                val accepted = verifier.verify(
                    stored.getString("token"), tenant, installationId(), System.currentTimeMillis(),
                    SystemClock.elapsedRealtime(), stored.getJSONObject("guard"),
                )
                write(name(tenant), JSONObject().put("token", stored.getString("token")).put("guard", accepted.guard))
                accepted.payload.put("verified", true)
            }
        }.also { checked(session) }
    }

    // trial.json is shared by the whole installation, so a trial started by another profile
    // reports trial_available false here.
    private fun trialStatus(tenant: String): JSONObject {
        val stored = read("trial.json") ?: return JSONObject().put("plan", "solo")
            .put("verified", false).put("trial_available", true)
        if (stored.getString("profile") != tenant) return JSONObject().put("plan", "solo")
            .put("verified", false).put("trial_available", false)
        // The observed record is persisted, so its updated state carries into the next check.
        val observed = NativeLicenseTrial.observe(
            stored, tenant, installationId(), System.currentTimeMillis(), SystemClock.elapsedRealtime(),
        )
        write("trial.json", observed)
        return JSONObject()
            .put("plan", if (observed.getBoolean("active")) "medium" else "solo")
            .put("verified", false)
            .put("status", if (observed.getBoolean("active")) "LOCAL_TRIAL" else "TRIAL_EXPIRED")
            .put("trial", observed.getBoolean("active"))
            .put("trial_available", false)
            .put("trial_expires_at", Instant.ofEpochMilli(observed.getLong("expires_at")).toString())
    }

    // A trial starts only if this installation has never had one and this tenant has no licence
    // file.
    fun startTrial(session: JSONObject): JSONObject {
        val tenant = checked(session).also { requireCustomerTenant(it) }
        require(session.getString("role") == "owner") { "Only the owner can start the trial." }
        return synchronized(this) {
            require(read("trial.json") == null) {
                "The five-day trial was already used on this installation. Existing records remain available."
            }
            require(read(name(tenant)) == null) {
                "This business already has a licence record. Renew or review that licence instead of starting a trial."
            }
            write(
                "trial.json",
                NativeLicenseTrial.start(
                    tenant, installationId(), System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                ),
            )
            trialStatus(tenant)
        }.also { checked(session) }
    }

    // Any failure, including a tenant_id that differs from the live profile, falls back to the
    // solo capabilities.
    override fun capabilities(session: JSONObject, tenant: JSONObject): Set<String> =
        runCatching {
            require(tenant.getString("tenant_id") == checked(session))
            NativeLicenseProtocol.capabilities(status(session).getString("plan"))
        }.getOrDefault(NativeLicenseProtocol.capabilities("solo"))

    // As with capabilities, any failure yields the Solo limits.
    fun limits(session: JSONObject, tenant: JSONObject): NativeLicenseLimits =
        runCatching {
            require(tenant.getString("tenant_id") == checked(session))
            NativeLicenseLimits.forPlan(status(session).getString("plan"))
        }.getOrDefault(NativeLicenseLimits.Solo)

    fun requestHeaders(session: JSONObject, capability: String): Map<String, String> {
        val tenant = checked(session).also { requireCustomerTenant(it) }
        val status = status(session)
        // The plan must be verified and grant the capability; trial-derived statuses put verified
        // false and are refused here.
        require(status.optBoolean("verified") &&
            capability in NativeLicenseProtocol.capabilities(status.getString("plan"))) {
            "This action requires a valid signed subscription for this business and device."
        }
        return synchronized(this) {
            // The token is verified a second time under the lock, since the file may have changed
            // after status returned.
            val stored = checkNotNull(read(name(tenant))) { "Import a valid subscription licence first." }
            val installation = installationId()
            val accepted = verifier.verify(
                stored.getString("token"), tenant, installation, System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), stored.getJSONObject("guard"),
            )
            require(capability in NativeLicenseProtocol.capabilities(accepted.payload.getString("plan")))
            // The headers carry the raw signed token and the installation id.
            mapOf("X-IVB-Entitlement" to stored.getString("token"), "X-IVB-Installation" to installation)
        }.also { checked(session) }
    }

    private companion object {
        const val ALIAS = "ivb_native_license_guard_v1"
        /**
         * Upper size, in bytes, for each stored envelope on both read and write.
         */
        const val LICENSE_FILE_MAX_BYTES = 65536
    }
}
