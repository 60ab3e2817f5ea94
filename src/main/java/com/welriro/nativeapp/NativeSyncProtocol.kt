/*
 * Turns business snapshots held as JSON into a normalized, canonical form, and uses that form to
 * fingerprint, three-way merge and encrypt replicas. normalize validates the format and schema,
 * removes created_at and sorts the branches, users, records and domains rows by identity key, so
 * equal content yields equal canonical text. merge normalizes base, local and remote, settles each
 * keyed row with choose and hands inventory rows edited on both sides to the stock merger. It
 * throws once with every collected conflict. encrypt and decrypt wrap the canonical text in
 * AES-GCM and bind the account name into the associated data.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object NativeSyncProtocol {
    private val magic = "IVNS1".toByteArray(Charsets.US_ASCII)
    /**
     * Byte limit on a serialized snapshot, checked in normalize, merge, encrypt and decrypt.
     */
    const val MAX_PLAIN = 16 * 1024 * 1024 - 64
    const val MAX_FILE = 16 * 1024 * 1024

    /**
     * Object keys are sorted and numbers pass through BigDecimal, so key order never changes the
     * text; 1.50 prints as 1.5 and 100 as 100. Any other value type throws.
     */
    fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonical(value.get(key)) }

        is JSONArray -> (0 until value.length())
            .joinToString(",", "[", "]") { index -> canonical(value.get(index)) }

        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Number -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        else -> error("Unsupported sync value")
    }

    /**
     * Lowercase hex SHA-256, always 64 characters.
     */
    fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * Maps one row array by identity key, keeping array order: records use branch_id/type/id from
     * data, every other kind uses id. Up to 20,000 records, 500 users or 100 of any other kind are
     * accepted.
     */
    private fun rows(value: JSONObject, kind: String): Map<String, JSONObject> {
        val array = value.optJSONArray(kind) ?: JSONArray()
        require(array.length() <= if (kind == "records") 20_000 else if (kind == "users") 500 else 100) {
            "Too many sync records."
        }
        val items = LinkedHashMap<String, JSONObject>()
        for (index in 0 until array.length()) {
            // Deep copy, so rewriting branch_ids below leaves the caller's array untouched.
            val item = JSONObject(array.getJSONObject(index).toString())
            val key = if (kind == "records") {
                val data = item.getJSONObject("data")
                val type = item.getString("type")
                require(type.matches(Regex("[a-z][a-z0-9_]{0,79}")))
                listOf(
                    data.getString("branch_id"),
                    item.getString("type"),
                    data.getString("id"),
                ).joinToString("/")
            } else {
                item.getString("id")
            }
            // A non-null return from put means the key was already present, so a duplicate
            // identity fails here.
            require(key.length in 1..400 && !key.contains('\u0000') && items.put(key, item) == null) {
                "Duplicate or invalid sync identity."
            }
            // Sorting branch_ids means two replicas listing the same branches in different orders
            // compare equal; repeated ids are rejected.
            if (kind == "users" && item.has("branch_ids")) {
                val branches = item.getJSONArray("branch_ids")
                val ids = List(branches.length()) { branches.getString(it) }.sorted()
                require(ids.distinct().size == ids.size)
                item.put("branch_ids", JSONArray(ids))
            }
        }
        return items
    }

    fun normalize(snapshot: JSONObject): JSONObject {
        require(
            snapshot.getString("format") == "ivb-native-business" &&
                snapshot.getInt("schema_version") in 1..2
        ) { "Unsupported sync business schema." }
        // Checks the raw input size before any copying.
        val encoded = snapshot.toString().toByteArray()
        require(encoded.size <= MAX_PLAIN) { "Business exceeds the sync size limit." }

        // Refuse snapshots carrying top-level fields this version does not understand.
        val allowedTopLevel = setOf(
            "format",
            "schema_version",
            "created_at",
            "profile",
            "branches",
            "users",
            "records",
            "domains",
        )
        // Any unlisted top-level key fails the call instead of being silently dropped.
        snapshot.keys().asSequence().forEach { key ->
            require(key in allowedTopLevel) { "Unknown sync data must not be discarded." }
        }

        // Works on a copy without created_at, so the timestamp affects neither fingerprints nor
        // merge comparisons.
        val normalized = JSONObject(snapshot.toString()).apply { remove("created_at") }
        val profile = normalized.getJSONObject("profile")
        // Profile id must be lowercase, hyphenated 8-4-4-4-12 hex.
        require(profile.getString("id").matches(Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"))) {
            "Unsupported stable business identity."
        }

        listOf("branches", "users", "records").forEach { kind ->
            val array = JSONArray(rows(normalized, kind).toSortedMap().values.toList())
            normalized.put(kind, array)
        }
        // Domains are keyed by branch_id/module, capped at 10,000, and duplicates are rejected.
        if (normalized.has("domains")) {
            val domains = normalized.getJSONArray("domains")
            require(domains.length() <= 10_000)
            val items = LinkedHashMap<String, JSONObject>()
            for (index in 0 until domains.length()) {
                val domain = domains.getJSONObject(index)
                val key = domain.getString("branch_id") + "/" + domain.getString("module")
                require(items.put(key, domain) == null)
            }
            normalized.put("domains", JSONArray(items.toSortedMap().values.toList()))
        }
        return normalized
    }

    /**
     * Snapshots that differ only in created_at, key order or row order share a fingerprint.
     */
    fun fingerprint(snapshot: JSONObject): String =
        hash(canonical(normalize(snapshot)).toByteArray(Charsets.UTF_8))

    private fun equal(left: Any?, right: Any?): Boolean = canonical(left) == canonical(right)

    /**
     * Three-way rule: if both sides agree, keep local. If only remote changed, take remote; for
     * example, base price 5, local 5, remote 7 yields 7. If only local changed, keep local.
     * Otherwise a conflict is recorded. A row absent from base compares equal to a missing local
     * row, so a row added only remotely is taken.
     */
    private fun choose(base: JSONObject?, local: JSONObject?, remote: JSONObject?, key: String, conflicts: MutableList<String>): JSONObject? {
        if (base != null && (local == null || remote == null)) {
            // A row removed on either side is reported instead of being resolved silently.
            conflicts += "$key (record removed)"
            return local
        }
        if (equal(local, remote)) return local
        if (equal(local, base)) return remote
        if (equal(remote, base)) return local
        conflicts += key
        return local
    }

    fun merge(baseSnapshot: JSONObject, localSnapshot: JSONObject, remoteSnapshot: JSONObject): JSONObject {
        val base = normalize(baseSnapshot)
        val local = normalize(localSnapshot)
        val remote = normalize(remoteSnapshot)
        // All three replicas must share the profile id and schema version.
        require(base.getJSONObject("profile").getString("id") == local.getJSONObject("profile").getString("id") &&
            base.getJSONObject("profile").getString("id") == remote.getJSONObject("profile").getString("id") &&
            base.getInt("schema_version") == local.getInt("schema_version") &&
            base.getInt("schema_version") == remote.getInt("schema_version")
        ) { "These replicas do not belong to the same business schema." }

        val conflicts = mutableListOf<String>()
        // Starts from local, so format, schema_version and any field not merged below come from
        // local.
        val merged = JSONObject(local.toString())
        val stockMerger = NativeSyncStockMerge(base, local, remote)
        merged.put(
            "profile",
            choose(
                base.getJSONObject("profile"),
                local.getJSONObject("profile"),
                remote.getJSONObject("profile"),
                "business settings",
                conflicts,
            ),
        )
        listOf("branches", "users", "records").forEach { kind ->
            val b = rows(base, kind)
            val l = rows(local, kind)
            val r = rows(remote, kind)
            val output = JSONArray()
            (b.keys + l.keys + r.keys).sorted().forEach { key ->
                // Inventory rows changed on both sides are handed to the stock merger.
                if (kind == "records" &&
                    b[key]?.optString("type") == "inventory_items" &&
                    !equal(l[key], b[key]) &&
                    !equal(r[key], b[key])
                ) {
                    val stockRow = stockMerger.tryMerge(key)
                    val row = when {
                        stockRow != null -> stockRow
                        else -> {
                            conflicts += "$kind/$key"
                            // When local has no row, nothing is output, but the conflict is still
                            // recorded.
                            l[key] ?: return@forEach
                        }
                    }
                    output.put(row)
                    return@forEach
                }
                // A null from choose leaves the row out of the merged array.
                choose(b[key], l[key], r[key], "$kind/$key", conflicts)?.let(output::put)
            }
            merged.put(kind, output)
        }
        // Domains are merged only if at least one replica carries them, using the same three-way
        // rule.
        if (listOf(base, local, remote).any { it.has("domains") }) {
            val b = mergeDomainMap(base)
            val l = mergeDomainMap(local)
            val r = mergeDomainMap(remote)
            val output = JSONArray()
            (b.keys + l.keys + r.keys).sorted().forEach { key ->
                choose(b[key], l[key], r[key], "workspace/$key", conflicts)?.let(output::put)
            }
            merged.put("domains", output)
        }
        // Throws before stamping, so a merge with conflicts never returns a partial result.
        if (conflicts.isNotEmpty()) throw NativeSyncConflict(conflicts)
        merged.put("created_at", Instant.now().toString())
        require(merged.toString().toByteArray().size <= MAX_PLAIN) {
            "Merged business exceeds the sync size limit."
        }
        return merged
    }

    /**
     * associateBy would keep the last duplicate, but normalize has already rejected duplicate
     * keys.
     */
    private fun mergeDomainMap(value: JSONObject): Map<String, JSONObject> {
        val domains = value.optJSONArray("domains") ?: JSONArray()
        return List(domains.length()) { index -> domains.getJSONObject(index) }
            .associateBy { it.getString("branch_id") + "/" + it.getString("module") }
    }

    fun encrypt(snapshot: JSONObject, key: ByteArray, account: String): ByteArray {
        // A 32-byte key selects AES-256.
        require(key.size == 32)
        val plain = canonical(normalize(snapshot)).toByteArray(Charsets.UTF_8)
        require(plain.size <= MAX_PLAIN)
        // A fresh random 12-byte nonce for each call, carried in the payload.
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // The lowercased account is bound as associated data, so a payload opened under a
        // different account fails authentication, while accounts differing only in case match.
        cipher.updateAAD("IVB-NATIVE-SYNC-1:${account.lowercase(Locale.ROOT)}".toByteArray())
        try {
            val ciphertext = cipher.doFinal(plain)
            // Layout: 5 header bytes, then the 12-byte nonce, then the ciphertext followed by the
            // 16-byte tag.
            return magic + nonce + ciphertext
        } finally {
            // Plaintext bytes are zeroed whether or not encryption throws.
            plain.fill(0)
        }
    }

    fun decrypt(payload: ByteArray, key: ByteArray, account: String): JSONObject {
        // Checks key length, the payload size range and the 5-byte header before any decryption.
        require(key.size == 32 && payload.size in (20 + 29)..MAX_FILE && payload.copyOfRange(0, 5).contentEquals(magic)) {
            "Unsupported encrypted native replica."
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, payload.copyOfRange(5, 17)),
        )
        cipher.updateAAD("IVB-NATIVE-SYNC-1:${account.lowercase(Locale.ROOT)}".toByteArray())
        // doFinal verifies the GCM tag and throws on a wrong key, a wrong account or altered
        // bytes.
        val plain = cipher.doFinal(payload, 17, payload.size - 17)
        return try {
            require(plain.size <= MAX_PLAIN)
            // Re-normalizes the decrypted snapshot and stamps a fresh created_at, since normalize
            // removes the stored one.
            normalize(JSONObject(String(plain, Charsets.UTF_8))).put("created_at", Instant.now().toString())
        } finally {
            plain.fill(0)
        }
    }
}
