/*
 * Validates cloud account input, derives purpose-specific PBKDF2-SHA256 keys from one password and
 * email, and seals native business snapshots with AES-GCM into a framed archive. encrypt and
 * decrypt both bind the archive to the normalized email as associated data, so both calls need the
 * same email. metadata and confirms check backup records and upload results before callers use
 * them.
 */
package com.welriro.nativeapp

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object NativeCloudProtocol {
    const val ENDPOINT = "https://backup-service.example/api/cloud-backup"
    const val ITERATIONS = 600_000
    const val MAX_BYTES = 16 * 1024 * 1024
    private val MAGIC = "IVBN1".toByteArray(Charsets.US_ASCII)

    fun email(raw: String): String {
        val value = raw.trim().lowercase()
        require(value.length in 3..254 && value.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))) {
            "Enter your cloud account email."
        }
        return value
    }

    fun id(raw: String): String {
        // Only lowercase hex in 8-4-4-4-12 groups passes, and uppercase letters fail.
        require(raw.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))) {
            "Invalid cloud backup identity."
        }
        return raw
    }

    fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

    private fun derive(password: CharArray, email: String, purpose: String): ByteArray {
        require(password.size in 12..256) { "Use your cloud password of 12–256 characters." }
        val normalizedEmail = email(email)
        // The purpose in the salt keeps the three derived keys distinct for one password. Because
        // the email is normalized first, its case or surrounding spaces never change them.
        val salt = "IV-CLOUD-$purpose-v1:$normalizedEmail".toByteArray(Charsets.UTF_8)
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        return try {
            // 256 bits gives the 32 bytes that encrypt and decrypt require, and clearPassword runs
            // even if derivation throws.
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun authProof(password: CharArray, email: String): CharArray {
        val key = derive(password, email, "AUTH")
        // The 32 key bytes become 64 hex characters, and the raw key is zeroed afterwards.
        return try { key.joinToString("") { "%02x".format(it) }.toCharArray() } finally { key.fill(0) }
    }

    fun encryptionKey(password: CharArray, email: String): ByteArray = derive(password, email, "NATIVE-BACKUP")

    fun syncKey(password: CharArray, email: String): ByteArray = derive(password, email, "SYNC")

    private fun aad(email: String) = "IVB-NATIVE-CLOUD-1:${email(email)}".toByteArray(Charsets.UTF_8)

    // Archive layout: magic, 12-byte nonce, AES-GCM ciphertext with 16-byte tag.
    fun encrypt(snapshot: JSONObject, key: ByteArray, email: String): ByteArray {
        require(key.size == 32 && snapshot.optString("format") == "ivb-native-business") {
            "Unsupported native business archive."
        }
        val plain = snapshot.toString().toByteArray(Charsets.UTF_8)
        try {
            // Keeps the archive within MAX_BYTES: 16,777,216 minus 5 magic, 12 nonce and 16 tag
            // bytes allows 16,777,183 plaintext bytes.
            require(plain.size <= MAX_BYTES - MAGIC.size - 12 - 16) {
                "This business exceeds the cloud backup size limit. Keep a downloaded backup."
            }
            // A new random nonce is made for each call and stored in the archive so decrypt can
            // read it back.
            val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(aad(email))
            return MAGIC + nonce + cipher.doFinal(plain)
        } finally { plain.fill(0) }
    }

    fun decrypt(bytes: ByteArray, key: ByteArray, email: String): JSONObject {
        require(
            key.size == 32 && bytes.size in 49..MAX_BYTES &&
                bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)
        ) {
            "This is not a supported native cloud archive. Web backups need a separate migration."
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, bytes.copyOfRange(MAGIC.size, MAGIC.size + 12))
        )
        cipher.updateAAD(aad(email))
        // Decrypts everything after the 17-byte header. A wrong key, changed bytes or another
        // email fail the tag check and throw.
        val plain = cipher.doFinal(bytes, MAGIC.size + 12, bytes.size - MAGIC.size - 12)
        return try {
            JSONObject(String(plain, Charsets.UTF_8)).also {
                require(it.optString("format") == "ivb-native-business") {
                    "The decrypted archive is not a native business."
                }
            }
        } finally { plain.fill(0) }
    }

    fun metadata(value: JSONObject): JSONObject {
        id(value.getString("id"))
        require(value.getLong("version") in 1..10_000_000_000L) { "Invalid backup metadata." }
        require(value.getLong("bytes") in 49L..MAX_BYTES.toLong()) { "Invalid backup metadata." }
        require(value.getString("updatedAt").length in 10..64) { "Missing backup date." }
        // Returns a fresh parse, so later changes to the input never reach the copy.
        return JSONObject(value.toString())
    }

    /**
     * Needs the version right after the expected one, so expectedVersion 4 requires 5, and the
     * content hash must also match.
     */
    fun confirms(pending: JSONObject, version: Long, bytes: ByteArray): Boolean =
        version == pending.getLong("expectedVersion") + 1 && hash(bytes) == pending.getString("hash")
}
