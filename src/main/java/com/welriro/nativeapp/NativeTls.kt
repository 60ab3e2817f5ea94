/*
 * Builds TLS sockets over an already connected socket, trusting a host either through the platform
 * trust store or, when a SHA-256 public-key pin is given, through that pin plus strict checks on
 * the leaf certificate. socket() normalizes the pin, picks the trust manager and limits protocols
 * to TLS 1.2 and 1.3. The pinned trust manager calls validatePinnedCertificate, which uses
 * normalizePin and fingerprint for the comparison. verifyHostname is separate: socket() never
 * calls it, so callers must check the peer certificate against the host themselves.
 */
package com.welriro.nativeapp

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Pinned host-certificate policy for TLS sockets plus hostname verification
 * against the certificate's Subject Alternative Names.
 */
object NativeTls {
    /**
     * A blank value means "no pin" and yields an empty string. Otherwise colons and spaces are
     * removed and letters uppercased, so "ab:cd:…" becomes "ABCD…", the same uppercase
     * 64-character form that fingerprint produces.
     */
    fun normalizePin(value: String): String {
        if (value.isBlank()) return ""
        val canonical = value.trim().replace(":", "").replace(" ", "").uppercase()
        require(canonical.matches(Regex("[0-9A-F]{64}"))) { "The host fingerprint must contain exactly 64 hexadecimal characters. Copy it from the host screen." }
        return canonical
    }

    /// SHA-256 is computed over the DER-encoded SubjectPublicKeyInfo carried
    /// by the certificate, never over the whole certificate.
    fun fingerprint(certificate: X509Certificate): String = MessageDigest.getInstance("SHA-256")
        .digest(certificate.publicKey.encoded)
        .joinToString("") { "%02X".format(it) }

    /**
     * Uses the platform's default trust store, because init receives a null KeyStore. single()
     * throws unless the factory returns exactly one X509TrustManager.
     */
    private fun platformTrust(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().single()
    }

    /**
     * An empty pin after normalization leaves plain platform trust in place. Any non-blank pin
     * that is not 64 hex digits fails here before a socket is created.
     */
    fun socket(raw: Socket, host: String, port: Int, pin: String): SSLSocket {
        val expectedPin = normalizePin(pin)
        val platform = platformTrust()
        val trust = if (expectedPin.isBlank()) platform else object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                throw CertificateException("Client certificates are not accepted by this client")
            }

            // A single self-signed pinned leaf only needs its own signature checked;
            // any other chain still goes through the platform trust anchors.
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                // An empty or missing chain, or a blank auth type, is rejected before the pin is
                // checked.
                if (chain.isNullOrEmpty() || authType.isNullOrBlank()) {
                    throw CertificateException("The host did not provide a certificate")
                }
                val hostCertificate = chain[0]
                // The pin and leaf checks run first, so every accepted chain must start with the
                // pinned certificate, even if the platform would trust a different leaf.
                validatePinnedCertificate(hostCertificate, expectedPin)
                // Platform validation is skipped only when the chain is exactly one certificate
                // whose subject equals its issuer. In that case only its self-signature is
                // checked.
                val selfIssued = hostCertificate.subjectX500Principal == hostCertificate.issuerX500Principal
                if (!selfIssued || chain.size != 1) {
                    platform.checkServerTrusted(chain, authType)
                } else {
                    hostCertificate.verify(hostCertificate.publicKey)
                }
            }

            // An empty list, so no issuer hints are offered to the peer.
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val context = SSLContext.getInstance("TLS").apply {
            // The null key managers mean this client has no certificate of its own to present.
            init(null, arrayOf(trust), null)
        }
        // The true argument makes closing the TLS socket also close the raw socket.
        val secure = context.socketFactory.createSocket(raw, host, port, true) as SSLSocket
        secure.enabledProtocols = secure.supportedProtocols
            .filter { it == "TLSv1.2" || it == "TLSv1.3" }
            .toTypedArray()
        // The require fails with IllegalArgumentException when the provider supports neither TLS
        // 1.2 nor TLS 1.3.
        require(secure.enabledProtocols.isNotEmpty()) { "TLS 1.2 or newer is required" }
        return secure
    }

    fun validatePinnedCertificate(certificate: X509Certificate, pin: String) {
        val expected = normalizePin(pin)
        // MessageDigest.isEqual compares the two hex strings without stopping at the first
        // differing byte. An empty pin always fails this check.
        if (expected.isEmpty() || !MessageDigest.isEqual(
                fingerprint(certificate).toByteArray(Charsets.US_ASCII),
                expected.toByteArray(Charsets.US_ASCII),
            )
        ) {
            throw CertificateException("The host fingerprint does not match. Check it on the host; no credentials were sent.")
        }
        // Throws subclasses of CertificateException when the certificate is expired or not yet
        // valid.
        certificate.checkValidity()
        // basicConstraints is -1 for a non-CA certificate, and a path length of 0 or more for a
        // CA.
        if (certificate.basicConstraints >= 0) {
            throw CertificateException("The host must present a server certificate, not a CA certificate")
        }
        // The extended key usage must include TLS server authentication.
        val serverAuthKeyPurpose = "1.3.6.1.5.5.7.3.1"
        if (certificate.extendedKeyUsage?.contains(serverAuthKeyPurpose) != true) {
            throw CertificateException("The host certificate must permit TLS server authentication")
        }
        // digitalSignature is bit 0 of keyUsage; a missing keyUsage extension is rejected.
        if (certificate.keyUsage?.getOrNull(0) != true) {
            throw CertificateException("The host certificate must permit digital signatures")
        }
        // "SHA1withRSA" becomes "SHA1WITHRSA" and "SHA-1" would become "SHA1", so both are caught
        // by the substring test below.
        val algorithm = certificate.sigAlgName.uppercase().replace("-", "")
        if ("MD5" in algorithm || "SHA1" in algorithm) {
            throw CertificateException("The host certificate uses an obsolete signature")
        }
        when (val key = certificate.publicKey) {
            is RSAPublicKey -> if (key.modulus.bitLength() < 2048) {
                throw CertificateException("The host RSA key is too small")
            }
            is ECPublicKey -> if (key.params.curve.field.fieldSize < 256) {
                throw CertificateException("The host EC key is too small")
            }
            else -> throw CertificateException("The host certificate key type is not supported")
        }
    }

    fun verifyHostname(host: String, certificate: X509Certificate) {
        val lower = host.lowercase()
        // Only digits and dots count as a literal, so IPv4 addresses take the IP branch and any
        // other name, including IPv6 text, takes the DNS branch.
        val literal = lower.matches(Regex("[0-9.]+"))

        for (san in certificate.subjectAlternativeNames.orEmpty()) {
            // SAN type 7 is iPAddress and type 2 is dNSName. Other types are skipped.
            val type = san[0]
            if (literal && type == 7) {
                val raw = san.getOrNull(1)
                // A string SAN is parsed only if it is dotted numeric. Anything unparsable becomes
                // null and never matches.
                val bytes = when (raw) {
                    is ByteArray -> raw
                    is String -> raw.takeIf { it.matches(Regex("[0-9.]+")) }?.let {
                        runCatching { InetAddress.getByName(it).address }.getOrNull()
                    }
                    else -> null
                }
                if (bytes != null && bytes.contentEquals(InetAddress.getByName(lower).address)) {
                    return
                }
                continue
            }

            if (!literal && type == 2) {
                val value = (san.getOrNull(1) as? String)?.lowercase().orEmpty()
                if (value == lower) {
                    return
                }
                // A leading wildcard covers exactly one label and never a punycode label.
                if (
                    value.startsWith("*.")
                    && value.count { it == '.' } >= 2
                    && value.count { it == '.' } == lower.count { it == '.' }
                    && lower.substringAfter('.') == value.substring(2)
                    && !lower.substringBefore('.').startsWith("xn--")
                ) {
                    return
                }
            }
        }
        // Reached when no SAN matches, including when the certificate has no SANs at all. The
        // subject common name is never consulted.
        throw SSLPeerUnverifiedException(
            "The host address does not match its certificate. Check the HTTPS address on the host; no credentials were sent."
        )
    }
}
