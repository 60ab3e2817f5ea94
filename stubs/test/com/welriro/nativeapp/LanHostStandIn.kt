// Stand-in for the shop host ("WelriRo LAN Authority", the Shop Bridge on the shop's own computer) that
// NativeLanClient pairs with. It listens on 127.0.0.1 only, over TLS with a self-signed certificate that
// the JDK's keytool makes at the first start in the process (its pin is `pin`), and serves identity, pair (one-time codes from
// pairingCode()), status, intents (idempotent by id, also read back with wait) and snapshot. Its answers
// come from a business of its own: a seeded sample business in a NativeStore kept in a private folder,
// read and changed through a NativeLocalBusinessClient signed in as the staff member who signed in on
// the device, the same read and command methods the host offers.
package com.welriro.nativeapp

import android.content.Context
import android.content.ContextWrapper
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class LanHostStandIn(context: Context, industry: String = "restaurant") : Closeable {
    private val folder = Files.createTempDirectory("lan-host").toFile()
    private val hostContext = folderContext(context, folder)
    private val store: NativeStore
    private val random = SecureRandom()
    private val authority = UUID.randomUUID().toString()
    private val epoch = System.currentTimeMillis().toString()
    private val tenant: String
    private val branch: String
    private val name: String
    private val codes = mutableSetOf<String>()
    private val devices = mutableMapOf<String, JSONObject>()
    private val intents = mutableMapOf<String, Pair<String, JSONObject>>()
    private var backend: NativeLocalBusinessClient? = null
    private val server: ServerSocket
    val pin: String
    val endpoint: String

    /** The next this many intent replies are lost after the host has recorded the intent, as on a dropped network. */
    @Volatile var dropReplies = 0

    init {
        synchronized(made) { made.getOrPut(industry) { made(context, industry) } }.copyRecursively(folder)
        store = NativeStore(hostContext)
        val facts = JSONObject(File(folder, "host.json").readText())
        tenant = facts.getString("tenant")
        branch = facts.getString("branch")
        name = facts.getString("name")
        val keyStore = KeyStore.getInstance("PKCS12").apply { File(folder, "host.p12").inputStream().use { load(it, KEY_PASSWORD.toCharArray()) } }
        pin = MessageDigest.getInstance("SHA-256").digest((keyStore.getCertificate("host") as X509Certificate).publicKey.encoded)
            .joinToString("") { "%02x".format(it) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, KEY_PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = tls.serverSocketFactory.createServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
        endpoint = "https://127.0.0.1:${server.localPort}"
        Thread({
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ runCatching { socket.use(::serve) } }, "lan-host-connection").apply { isDaemon = true }.start()
            }
        }, "lan-host").apply { isDaemon = true }.start()
    }

    /** A one-time pairing code, as the owner issues it on the host. */
    @Synchronized
    fun pairingCode(): String = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("").also { codes += it }

    private fun serve(socket: Socket) {
        socket.soTimeout = 30_000
        val input = socket.getInputStream()
        val head = ByteArrayOutputStream()
        while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) head.write(input.read().also { if (it < 0) return })
        val lines = head.toString("US-ASCII").trimEnd().split("\r\n")
        val (method, target) = lines[0].split(" ")
        val headers = lines.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { var read = 0; while (read < it.size) read += input.read(it, read, it.size - read) }
        val token = headers["authorization"]?.removePrefix("Bearer ").orEmpty()
        val route = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, reply) = try {
            synchronized(this) { 200 to route(method, route, query, token, if (body.isEmpty()) JSONObject() else JSONObject(body.decodeToString())) }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("ok", false).put("error", refusal.message)
        }
        if (reply == null) return
        val bytes = reply.toString().toByteArray()
        socket.getOutputStream().apply {
            write("HTTP/1.1 $status ${if (status == 200) "OK" else "Refused"}\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    /** The reply to one request, or null when the reply is lost. */
    private fun route(method: String, route: String, query: Map<String, String>, token: String, body: JSONObject): JSONObject? {
        val identity = JSONObject().put("ok", true).put("authority_id", authority).put("tenant_id", tenant)
        if (method == "GET" && route == "/lan/v1/identity") return identity.put("protocol", 2).put("service", "WelriRo LAN Authority")
        if (method == "POST" && route == "/lan/v1/pair") {
            if (!codes.remove(body.optString("code"))) throw Refusal(403, "This pairing code is not valid or was already used. Ask the owner for a new code.")
            val device = JSONObject().put("device_id", body.getString("device_id")).put("device_name", body.optString("device_name")).put("branch_id", branch)
            val issued = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
            devices[issued] = device
            return identity.put("device_token", issued).put("epoch", epoch).put("device", device)
                .put("business_name", name).put("branch_id", branch)
        }
        val device = devices[token] ?: throw Refusal(401, "Not paired or access revoked")
        return when {
            method == "GET" && route == "/lan/v1/status" -> identity.put("epoch", epoch).put("device", JSONObject(device.toString()).apply { remove("staff"); remove("scope") })
            method == "POST" && route == "/lan/v1/intents" -> intent(token, device, body)
            method == "GET" && route.startsWith("/lan/v1/intents/") ->
                intents[route.substringAfterLast('/')]?.takeIf { it.first == token }?.second ?: throw Refusal(404, "This operation is not known to the host")
            method == "GET" && route == "/lan/v1/snapshot" -> snapshot(device, query["table"].orEmpty(), query["after"]?.toInt() ?: 0)
            else -> throw Refusal(404, "Unknown shop route")
        }
    }

    private fun intent(token: String, device: JSONObject, body: JSONObject): JSONObject? {
        val id = body.getString("intent_id")
        val reply = intents[id]?.let { (owner, saved) ->
            if (owner != token) throw Refusal(409, "This operation id belongs to another device")
            saved
        } ?: JSONObject().put("intent_id", id).put("state", "done").also { envelope ->
            try {
                envelope.put("result", run(device, body.getString("kind"), body.getJSONObject("args"), body.getJSONObject("actor"), id) ?: JSONObject.NULL).put("ok", true)
            } catch (refused: Exception) {
                envelope.put("ok", false).put("error", (refused.message ?: "The host refused this operation").take(400))
            }
            intents[id] = token to envelope
        }
        if (dropReplies > 0) {
            dropReplies--
            return null
        }
        return reply
    }

    private fun run(device: JSONObject, kind: String, args: JSONObject, actor: JSONObject, id: String): Any? {
        when (kind) {
            "auth.login" -> {
                val session = store.signIn(tenant, args.getString("username"), args.getString("password").toCharArray())
                require(session.getString("branch_id") == device.getString("branch_id")) { "This login does not work at this device's branch" }
                backend?.close()
                backend = NativeLocalBusinessClient(hostContext, store, NativeSampleEntitlements(store, NativeEntitlements.denyAll))
                // One staff session at a time: a sign-in here signs out staff on every other device.
                devices.values.forEach { it.remove("staff"); it.remove("scope") }
                val scope = "${session.getString("branch_id")}:${session.getString("user_id")}:${session.getString("role")}:${session.getLong("credential_version")}"
                device.put("staff", session.getString("username")).put("scope", scope)
                return JSONObject().put("scope", scope).put("profile", JSONObject().put("username", session.getString("username"))
                    .put("role", session.getString("role")).put("display", session.getString("username")))
            }
            "auth.logout" -> {
                if (device.has("staff")) {
                    device.remove("staff"); device.remove("scope")
                    backend?.close(); backend = null
                    store.signOut()
                }
                return JSONObject().put("signed_out", true)
            }
        }
        val client = staff(device)
        require(actor.optString("username") == device.getString("staff")) { "STAFF_SIGN_IN_REQUIRED: the acting staff member is not signed in" }
        return when (kind) {
            "db.getActiveTenant" -> client.businessInfo()
            "service.call" -> {
                val service = args.getString("service")
                val method = args.getString("method")
                val params = args.getJSONArray("params")
                if (method in READS[service].orEmpty()) client.serviceRead(service, method, params).opt("result")
                else client.serviceCall(id, service, method, params).opt("result")
            }
            else -> throw IllegalArgumentException("This shop host does not support $kind")
        }
    }

    private fun staff(device: JSONObject): NativeLocalBusinessClient =
        backend?.takeIf { device.has("staff") } ?: throw Refusal(403, "STAFF_SIGN_IN_REQUIRED: sign in on this device first")

    private fun snapshot(device: JSONObject, table: String, after: Int): JSONObject {
        val rows = staff(device).records(table)
        val end = minOf(rows.length(), after + PAGE)
        return JSONObject().put("ok", true).put("scope", device.getString("scope")).put("epoch", epoch)
            .put("rows", JSONArray((after until end).map { rows.get(it) }))
            .put("next_after", if (end < rows.length()) end.toString() else JSONObject.NULL)
    }

    override fun close() {
        runCatching { server.close() }
        synchronized(this) { backend?.close() }
        folder.deleteRecursively()
    }

    private companion object {
        const val PAGE = 50
        const val KEY_PASSWORD = "lan-host-stand-in"
        // Seeding hashes every staff password 600,000 times, so each host of this process starts
        // from a copy of the first business (and key pair) made for its industry.
        val made = mutableMapOf<String, File>()

        fun folderContext(context: Context, folder: File): Context = object : ContextWrapper(context.applicationContext) {
            override fun getApplicationContext(): Context = this
            override fun getFilesDir(): File = folder
            override fun getNoBackupFilesDir(): File = folder
        }

        fun made(context: Context, industry: String): File {
            val folder = Files.createTempDirectory("lan-host-made").toFile()
            Runtime.getRuntime().addShutdownHook(Thread { folder.deleteRecursively() })
            val store = NativeStore(folderContext(context, folder))
            val session = store.createBusiness("Shared ${NativeSampleData.industries.first { it.value == industry }.label}", industry, "owner",
                NativeSampleData.PASSWORD.toCharArray(), sample = true)
            NativeSampleData.seed(store, industry)
            File(folder, "host.json").writeText(JSONObject().put("tenant", session.getString("profile_id"))
                .put("branch", session.getString("branch_id")).put("name", session.getString("business_name")).toString())
            val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "host",
                "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA", "-dname", "CN=LAN host stand-in",
                "-validity", "2", "-ext", "san=ip:127.0.0.1", "-ext", "bc:c=ca:false", "-ext", "ku:c=digitalSignature",
                "-ext", "eku=serverAuth", "-keystore", File(folder, "host.p12").path, "-storetype", "PKCS12",
                "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD).redirectErrorStream(true).start()
            check(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0) { keytool.inputStream.readBytes().decodeToString() }
            return folder
        }
        val READS = mapOf(
            "IVSpecialist" to setOf("list", "read", "describe", "commandStatus"),
            "IVRestaurant" to setOf("paymentHistory", "drivers", "overview", "staffView", "snapshot", "catalogue", "nativeInfo", "nativeRecipes"),
            "IVCashup" to setOf("expectedCash", "shifts"),
        )
    }
}
