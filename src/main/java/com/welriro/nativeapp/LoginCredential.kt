/*
 * Holds one stored login record: role, salted hash with iteration count, active flag, failures,
 * until and version.
 */
package com.welriro.nativeapp

internal data class LoginCredential(
    val id: String,
    val role: String,
    val salt: ByteArray,
    val hash: ByteArray,
    val iterations: Int,
    val active: Boolean,
    val failures: Int,
    val until: Long,
    val credentialVersion: Long,
)
