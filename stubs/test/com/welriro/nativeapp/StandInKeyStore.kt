// Stands in for the device's Android keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks:
// it generates HMAC-SHA256 and AES keys under the alias of a KeyGenParameterSpec and hands them back through KeyStore.getKey.
package com.welriro.nativeapp

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class StandInKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android keystore") {
    private val secrets = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Store()
        })
        listOf("HmacSHA256", "AES").forEach { algorithm ->
            putService(object : Service(this, "KeyGenerator", algorithm, Generator::class.java.name, null, null) {
                override fun newInstance(parameter: Any?): Any = Generator(algorithm)
            })
        }
    }

    inner class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom) = error("Give a KeyGenParameterSpec with an alias")
        override fun engineInit(keysize: Int, random: SecureRandom) = error("Give a KeyGenParameterSpec with an alias")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (random != null) this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            val bits = checkNotNull(spec).keySize.takeIf { it > 0 } ?: 256
            // Keys here are plain SecretKeySpec objects, so getEncoded returns their raw bytes.
            // Real Android keystore keys stay inside the keystore, and their getEncoded returns
            // null. The purposes, block modes, paddings and user-authentication settings in the
            // spec are also ignored here, while Android enforces them whenever the key is used.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
            secrets[spec!!.keystoreAlias] = key
            return key
        }
    }

    inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            secrets[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = error("Not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = error("Not supported")
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secrets.keys.toList())
        override fun engineContainsAlias(alias: String) = secrets.containsKey(alias)
        override fun engineSize() = secrets.size
        override fun engineIsKeyEntry(alias: String) = secrets.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    companion object {
        /** A fresh keystore for each test's fresh device. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(StandInKeyStore())
        }
    }
}
