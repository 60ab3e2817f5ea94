/*
 * Encrypts an app snapshot into a self-describing JSON archive and reverses it, using an AES-GCM
 * key derived from a passphrase. encrypt serializes the snapshot, derives a key from a fresh
 * random salt, seals the bytes and wraps salt, IV and ciphertext in an envelope. decrypt checks
 * that envelope, derives the key again from the stored salt and opens it. Both calls wipe the
 * caller's password array when they return or throw, so a caller cannot reuse it afterwards.
 */
package com.welriro.nativeapp

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object NativeBackup {
    /**
     * Cap on the whole archive accepted by decrypt. 25,165,824 bytes leaves room for the Base64 of
     * a maximal ciphertext (16,777,232 bytes become 22,369,644 characters) plus the envelope
     * fields.
     */
    const val MAX_FILE = 24 * 1024 * 1024
    const val MAX_PLAIN = 16 * 1024 * 1024
    /**
     * PBKDF2 round count. It is also written into the envelope, and decrypt rejects any other
     * value.
     */
    private const val ITERATIONS = 210_000

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256. clearPassword wipes the spec's own copy
     * of the password even if the factory throws.
     */
    private fun key(password: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun encrypt(snapshot: JSONObject, password: CharArray): ByteArray {
        try {
            // Throws IllegalArgumentException before any work is done; the outer finally still
            // wipes the password.
            require(password.size in 12..256) { "Use a backup passphrase of 12 to 256 characters." }
            val plaintext = snapshot.toString().toByteArray(Charsets.UTF_8)
            require(plaintext.size <= MAX_PLAIN) { "This backup is larger than the supported native archive size." }
            // Each archive gets a fresh random salt and IV, so two archives of the same snapshot
            // differ, and GCM never sees one IV reused under one key.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val derived = key(password, salt)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(derived, "AES"), GCMParameterSpec(128, iv))
                // Binds the ciphertext to this archive format.
                cipher.updateAAD("IVB-NATIVE-BACKUP-1".toByteArray())
                val encrypted = try {
                    cipher.doFinal(plaintext)
                } finally {
                    // Wipes the plaintext bytes whether or not sealing succeeds.
                    plaintext.fill(0)
                }
                return JSONObject()
                    .put("format", "ivb-native-backup")
                    .put("version", 1)
                    .put("iterations", ITERATIONS)
                    .put("salt", Base64.getEncoder().encodeToString(salt))
                    .put("iv", Base64.getEncoder().encodeToString(iv))
                    .put("ciphertext", Base64.getEncoder().encodeToString(encrypted))
                    .toString()
                    .toByteArray(Charsets.UTF_8)
            } finally {
                derived.fill(0)
            }
        } finally {
            password.fill('\u0000')
        }
    }

    fun decrypt(bytes: ByteArray, password: CharArray): JSONObject {
        try {
            // The size and length checks run before parsing, so an oversized file is never
            // decoded. The message does not say which check failed.
            require(bytes.size <= MAX_FILE && password.size in 12..256) { "Invalid backup or passphrase." }
            val envelope = JSONObject(String(bytes, Charsets.UTF_8))
            // optString and optInt return defaults for missing keys, so an envelope that lacks
            // them fails here instead of throwing.
            require(envelope.optString("format") == "ivb-native-backup" && envelope.optInt("version") == 1 && envelope.optInt("iterations") == ITERATIONS) {
                "This is not a supported native IVB backup. Browser backups need a separate migration."
            }
            val salt = Base64.getDecoder().decode(envelope.getString("salt"))
            val iv = Base64.getDecoder().decode(envelope.getString("iv"))
            val ciphertext = Base64.getDecoder().decode(envelope.getString("ciphertext"))
            // The ciphertext carries a 16-byte GCM tag on top of the plaintext.
            require(salt.size == 16 && iv.size == 12 && ciphertext.size in 16..MAX_PLAIN + 16) { "Invalid backup envelope." }
            val derived = key(password, salt)
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(derived, "AES"), GCMParameterSpec(128, iv))
                cipher.updateAAD("IVB-NATIVE-BACKUP-1".toByteArray())
                // Throws AEADBadTagException on a wrong passphrase or on any altered ciphertext,
                // salt or IV, so unauthenticated plaintext is never returned.
                val plaintext = cipher.doFinal(ciphertext)
                return try {
                    JSONObject(String(plaintext, Charsets.UTF_8))
                } finally {
                    plaintext.fill(0)
                }
            } finally {
                derived.fill(0)
            }
        } finally {
            password.fill('\u0000')
        }
    }
}
