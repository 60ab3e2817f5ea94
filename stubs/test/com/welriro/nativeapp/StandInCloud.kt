// Stands in for the native cloud backup and sync service that NativeCloudHttp, NativeCloudClient and
// NativeSyncEngine call (status, register, login, logout, account delete, backup profiles and snapshots,
// synced businesses and their versions, sync receipts), over HTTPS on 127.0.0.1 only. It keeps accounts
// (a digest of each sign-in proof), tokens, encrypted backups, synced revisions and upload receipts in
// memory and answers only from what it was sent. Registration needs one of the invitations it was given.
package com.welriro.nativeapp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StandInCloud(private val invitations: Set<String>) : AutoCloseable {
    private class Blob(val version: Long, val bytes: ByteArray) {
        val hash = sha256(bytes)
        val updatedAt: String = Instant.now().toString()
        fun metadata(id: String): JSONObject =
            JSONObject().put("id", id).put("version", version).put("bytes", bytes.size).put("updatedAt", updatedAt)
    }

    private class Account(val verifier: String) {
        val backups = HashMap<String, Blob>()
        val synced = HashMap<String, MutableList<Blob>>()
        val receipts = HashMap<String, JSONObject>()
    }

    private class Reply(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Pair<String, Long>>()
    private var server: HttpsServer? = null
    private var threads: ExecutorService? = null

    /** The base address to give the app (its native.cloud.endpoint setting); the port changes on each start. */
    val endpoint: String get() = "https://127.0.0.1:${server!!.address.port}/api/cloud-backup"

    init {
        start()
    }

    /** Listens again, on a new port, with everything stored so far. */
    fun start() {
        threads = Executors.newCachedThreadPool()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(StandInTls.server())
            createContext("/api/cloud-backup/native/v1/", ::handle)
            executor = threads
            start()
        }
    }

    /** Stops listening, so requests fail as they do when the service cannot be reached. */
    fun stop() {
        server?.stop(0)
        threads?.shutdownNow()
    }

    override fun close() = stop()

    /** The account an Authorization header's token is signed in to, or null: how the services behind this sign-in check a caller. */
    fun account(authorization: String?): String? = synchronized(this) {
        tokens[authorization?.removePrefix("Bearer ")]?.takeIf { it.second > System.currentTimeMillis() }?.first
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val route = exchange.requestURI.path.removePrefix("/api/cloud-backup/native/v1/")
            val body = exchange.requestBody.readBytes()
            val reply = try {
                synchronized(this) { answer(exchange.requestMethod, route, body, exchange) }
            } catch (error: Exception) {
                json(400, "error" to (error.message ?: "Invalid request"))
            }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    private fun answer(method: String, route: String, body: ByteArray, exchange: HttpExchange): Reply {
        val request = { JSONObject(String(body, Charsets.UTF_8)) }
        when ("$method $route") {
            "GET status" -> return json(200, "service" to "iv-native-encrypted-backup-v1", "format" to "IVBN1", "maxBytes" to MAX)
            "POST register" -> {
                val value = request()
                if (value.optString("invite") !in invitations) return json(403, "error" to "This invitation is not valid.")
                val email = value.getString("email")
                if (email in accounts) return json(409, "error" to "This cloud account already exists. Sign in without an invitation.")
                accounts[email] = Account(sha256(value.getString("proof").toByteArray()))
                return session(email)
            }
            "POST login" -> {
                val value = request()
                val email = value.getString("email")
                // 403 rather than 401: the JVM's HttpsURLConnection drops a 401 body sent to a streamed request.
                if (accounts[email]?.verifier != sha256(value.getString("proof").toByteArray())) {
                    return json(403, "error" to "The cloud email or password is incorrect.")
                }
                return session(email)
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val email = account(exchange.requestHeaders.getFirst("Authorization")) ?: return json(401, "error" to "Sign in to cloud again.")
        val account = accounts.getValue(email)
        val header = { name: String -> exchange.requestHeaders.getFirst(name) ?: error("$name is missing") }
        val uuid = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"
        Regex("profiles/($uuid)/snapshot").matchEntire(route)?.let { match ->
            val id = match.groupValues[1]
            if (method == "GET") return account.backups[id]?.let { blob(it, "X-Backup-Hash") } ?: json(404, "error" to "No backup is stored under this id.")
            val expected = header("If-Match").toLong()
            if (expected != (account.backups[id]?.version ?: 0L)) return json(409, "error" to "The cloud backup revision changed.")
            val stored = stored(body, header("X-Backup-Hash"), expected)
            account.backups[id] = stored
            return json(200, "id" to id, "version" to stored.version, "hash" to stored.hash, "bytes" to body.size, "updatedAt" to stored.updatedAt)
        }
        Regex("sync/businesses/($uuid)(?:/versions/([1-9][0-9]*))?").matchEntire(route)?.let { match ->
            val id = match.groupValues[1]
            val versions = account.synced[id].orEmpty()
            if (method == "GET") {
                val found = match.groupValues[2].takeIf { it.isNotEmpty() }?.let { wanted -> versions.firstOrNull { it.version == wanted.toLong() } }
                    ?: versions.lastOrNull()?.takeIf { match.groupValues[2].isEmpty() }
                return found?.let { blob(it, "X-Sync-Hash") } ?: json(404, "error" to "This synced business or revision is not stored.")
            }
            val operation = header("X-Sync-Operation")
            account.receipts[operation]?.let { return Reply(200, it.toString().toByteArray(), mapOf("Content-Type" to "application/json")) }
            val expected = header("If-Match").toLong()
            if (expected != (versions.lastOrNull()?.version ?: 0L)) return json(409, "error" to "Another device synced this business first.")
            val stored = stored(body, header("X-Sync-Hash"), expected)
            account.synced.getOrPut(id) { mutableListOf() }.add(stored)
            val receipt = JSONObject().put("id", id).put("operation", operation).put("hash", stored.hash)
                .put("version", stored.version).put("updatedAt", stored.updatedAt)
            account.receipts[operation] = receipt
            return Reply(200, receipt.toString().toByteArray(), mapOf("Content-Type" to "application/json"))
        }
        Regex("sync/operations/($uuid)").matchEntire(route)?.let { match ->
            return account.receipts[match.groupValues[1]]?.let { Reply(200, it.toString().toByteArray(), mapOf("Content-Type" to "application/json")) }
                ?: json(404, "error" to "No upload was committed under this operation.")
        }
        return when ("$method $route") {
            "POST logout" -> { tokens.remove(token); json(200) }
            "GET profiles" -> json(200, "profiles" to JSONArray(account.backups.map { (id, blob) -> blob.metadata(id) }))
            "GET sync/businesses" -> json(200, "businesses" to JSONArray(account.synced.map { (id, versions) -> versions.last().metadata(id) }))
            "DELETE account" -> {
                val value = request()
                if (value.getString("email") != email || sha256(value.getString("proof").toByteArray()) != account.verifier ||
                    value.getString("confirmation") != "DELETE ALL CLOUD DATA"
                ) return json(403, "error" to "The cloud password or confirmation is incorrect. Nothing was deleted.")
                accounts.remove(email)
                tokens.values.removeIf { it.first == email }
                json(200, "deleted" to true)
            }
            else -> json(404, "error" to "Unknown cloud route.")
        }
    }

    private fun stored(body: ByteArray, hash: String, expected: Long): Blob {
        require(body.size in 49..MAX) { "The encrypted upload has an unsupported size." }
        require(hash == sha256(body)) { "The upload does not match its hash." }
        return Blob(expected + 1, body)
    }

    private fun session(email: String): Reply {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        tokens[token] = email to System.currentTimeMillis() + 900_000
        return json(200, "token" to token, "expiresIn" to 900)
    }

    private fun blob(blob: Blob, hashHeader: String) = Reply(
        200, blob.bytes, mapOf("Content-Type" to "application/octet-stream", "ETag" to blob.version.toString(), hashHeader to blob.hash),
    )

    private fun json(status: Int, vararg fields: Pair<String, Any>) = Reply(
        status, JSONObject().apply { fields.forEach { (key, value) -> put(key, value) } }.toString().toByteArray(),
        mapOf("Content-Type" to "application/json"),
    )

    private companion object {
        const val MAX = 16 * 1024 * 1024
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
