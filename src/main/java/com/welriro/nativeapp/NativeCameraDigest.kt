/*
 * Builds an HTTP Digest Authorization header value from a server challenge. The challenge is
 * parsed into lowercase-keyed parameters, and the algorithm picks the hash. HA1, HA2 and the
 * response are then computed through `NativeCameraRules.digest`, and each quoted field is escaped
 * by `quote`. The nonce count is always 00000001.
 */
package com.welriro.nativeapp

import java.security.SecureRandom

internal object NativeCameraDigest {
    fun authorization(
        challenge: String,
        method: String,
        path: String,
        user: String,
        password: String,
        cnonce: String = NativeCameraRules.digest(ByteArray(24).apply { SecureRandom().nextBytes(this) }),
    ): String {
        // The challenge must be at most 4096 characters and must start with "Digest " in any case.
        // `substring(7)` drops that prefix.
        require(challenge.length <= 4096 && challenge.startsWith("Digest ", true)) {
            "This camera requires unsupported HTTP authentication."
        }
        // Collects the challenge's key=value and key="quoted value" pairs.
        val parameters = Regex("""([A-Za-z][A-Za-z0-9_-]*)\s*=\s*(?:"((?:[^"\\]|\\.)*)"|([^,\s]+))""")
            .findAll(challenge.substring(7))
            .associate {
                // Group 2 holds a quoted value and group 3 a bare one. Escapes are then undone,
                // and for a repeated key the last value wins.
                val value = it.groupValues[2].ifEmpty { it.groupValues[3] }
                it.groupValues[1].lowercase() to value
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
            }
        val realm = parameters["realm"] ?: throw IllegalStateException("Camera authentication is incomplete.")
        val nonce = parameters["nonce"] ?: throw IllegalStateException("Camera authentication is incomplete.")
        // The algorithm is uppercased, so "md5-sess" matches. If it is absent, it defaults to MD5.
        val algorithm = parameters["algorithm"]?.uppercase() ?: "MD5"
        require(algorithm in setOf("MD5", "SHA-256", "MD5-SESS", "SHA-256-SESS")) { "Camera authentication algorithm is unsupported." }
        val hash = if (algorithm.startsWith("SHA-256")) "SHA-256" else "MD5"
        // For example, "auth, auth-int" gives [auth, auth-int] and is accepted. "auth-int" alone
        // fails the next check.
        val qop = parameters["qop"]?.split(',')?.map { it.trim().lowercase() }
        require(qop == null || "auth" in qop) { "Camera authentication protection is unsupported." }
        var ha1 = digest(hash, "$user:$realm:$password")
        // The session variants rehash HA1 with the nonce and cnonce.
        if (algorithm.endsWith("-SESS")) ha1 = digest(hash, "$ha1:$nonce:$cnonce")
        val ha2 = digest(hash, "${method}:$path")
        val response = if (qop == null) digest(hash, "$ha1:$nonce:$ha2")
        else digest(hash, "$ha1:$nonce:00000001:$cnonce:auth:$ha2")
        val opaque = parameters["opaque"]?.let { ", opaque=${quote(it)}" }.orEmpty()
        val qopFields = when {
            qop != null -> ", qop=auth, nc=00000001, cnonce=${quote(cnonce)}"
            // A session algorithm without qop still sends cnonce, because HA1 depends on it.
            algorithm.endsWith("-SESS") -> ", cnonce=${quote(cnonce)}"
            else -> ""
        }
        return "Digest username=${quote(user)}, realm=${quote(realm)}, nonce=${quote(nonce)}, uri=${quote(path)}, response=${quote(response)}, algorithm=$algorithm$opaque$qopFields"
    }

    private fun digest(algorithm: String, value: String) = NativeCameraRules.digest(value.toByteArray(Charsets.UTF_8), algorithm)

    private fun quote(value: String): String {
        // Control characters throw. Backslashes are escaped before quotes, so the added escapes
        // are not doubled.
        require(value.none { it.code < 32 || it.code == 127 })
        return "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
    }
}
