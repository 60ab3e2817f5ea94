// Stands in for a real server certificate and the device's trust in it: a self-signed certificate for
// 127.0.0.1 made once per test JVM with the JDK's keytool, served by loopback stand-ins and installed as
// the JVM's default trust, the way a device trusts a CA in its trust store. The app's checks are unchanged.
package com.welriro.nativeapp

import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StandInTls {
    private const val ALIAS = "loopback"
    private val password = "stand-in-loopback".toCharArray()

    private val keys: KeyStore by lazy {
        val file = File.createTempFile("stand-in-tls", ".p12").apply { delete() }
        try {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").takeIf { it.canExecute() }?.path ?: "keytool"
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password), "-keypass", String(password),
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes()
            check(process.waitFor() == 0) { String(output) }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        } finally {
            file.delete()
        }
    }

    /** The server side: presents the certificate. */
    fun server(): SSLContext = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
    }

    /** The device side: a trust store holding the certificate becomes this JVM's default trust. */
    fun trust() {
        // The store starts empty and holds only this certificate, so once it becomes the default
        // this JVM trusts no other server, unlike a device trust store, which keeps its built-in
        // CAs beside an installed one.
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry(ALIAS, keys.getCertificate(ALIAS)) }
        val context = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
