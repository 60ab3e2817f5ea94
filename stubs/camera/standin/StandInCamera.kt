// Stands in for an ONVIF camera/recorder on the LAN, listening on 127.0.0.1 only: SOAP 1.2 device,
// media, PTZ, recording, search and replay services over HTTP (HTTP Digest with qop=auth and a
// WS-Security UsernameToken PasswordDigest on every call but GetSystemDateAndTime), a WS-Discovery
// responder, and its RTSP (StandInRtsp) and DVRIP (StandInDvrip) video services.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread
import org.w3c.dom.Element

class StandInCamera(val user: String, val password: String) : Closeable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /** The archive the recorder holds: the last hour, whole seconds. */
    val archiveEnd: Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    val archiveStart: Instant = archiveEnd.minus(Duration.ofHours(1))
    val rtsp = StandInRtsp(user, password, archiveStart, archiveEnd)
    val dvrip = StandInDvrip(user, password)
    /** PTZ commands as the camera carried them out, e.g. "move -0.3 0.0" and "stop pan/tilt". */
    val ptz = CopyOnWriteArrayList<String>()
    /** Operations that were answered, in order. */
    val operations = CopyOnWriteArrayList<String>()
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 16).apply {
        createContext("/onvif/") { exchange -> try { soap(exchange) } finally { exchange.close() } }
        start()
    }
    val port: Int get() = http.address.port
    val deviceService: String get() = "http://127.0.0.1:$port/onvif/device_service"
    private val discovery = DatagramSocket(0, loopback)
    /** Where WS-Discovery probes are answered. */
    val discoveryAddress: InetSocketAddress get() = InetSocketAddress(loopback, discovery.localPort)

    init {
        thread(isDaemon = true, name = "stand-in-ws-discovery") {
            val buffer = ByteArray(65_536)
            while (!discovery.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { discovery.receive(packet) }.onFailure { return@thread }
                runCatching {
                    val probe = parse(packet.data.copyOf(packet.length))
                    if (!text(probe, "Types").contains("NetworkVideoTransmitter")) return@runCatching
                    val reply = """<?xml version="1.0" encoding="UTF-8"?><s:Envelope xmlns:s="$SOAP" xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl"><s:Header><a:MessageID>urn:uuid:${UUID.randomUUID()}</a:MessageID><a:RelatesTo>${text(probe, "MessageID")}</a:RelatesTo><a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action></s:Header><s:Body><d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>urn:uuid:$DEVICE_ID</a:Address></a:EndpointReference><d:Types>dn:NetworkVideoTransmitter</d:Types><d:XAddrs>$deviceService</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>""".toByteArray()
                    discovery.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }
    }

    private fun soap(exchange: HttpExchange) {
        val envelope = parse(exchange.requestBody.readBytes())
        val operation = children(children(envelope).single { it.localName == "Body" }).single()
        val name = operation.localName
        val namespace = operation.namespaceURI
        require(SERVICES[exchange.requestURI.path.substringAfterLast('/')] == namespace) { "Operation sent to the wrong service." }
        if (name != "GetSystemDateAndTime") {
            if (!digest(exchange)) {
                val nonce = UUID.randomUUID().toString().replace("-", "").also { nonces += it }
                exchange.responseHeaders.add("WWW-Authenticate", "Digest realm=\"$REALM\", qop=\"auth\", nonce=\"$nonce\", algorithm=MD5")
                exchange.sendResponseHeaders(401, -1)
                return
            }
            if (!usernameToken(envelope)) return reply(exchange, 400, namespace, "", fault("ter:NotAuthorized"))
        }
        // GetSystemDateAndTime always reports Manual time, no daylight saving and only UTC, with
        // no time zone or local time, whereas a device reports its configured settings.
        val body = when (name) {
            "GetSystemDateAndTime" -> Instant.now().atZone(ZoneOffset.UTC).let {
                "<tds:SystemDateAndTime><tt:DateTimeType>Manual</tt:DateTimeType><tt:DaylightSavings>false</tt:DaylightSavings><tt:UTCDateTime><tt:Time><tt:Hour>${it.hour}</tt:Hour><tt:Minute>${it.minute}</tt:Minute><tt:Second>${it.second}</tt:Second></tt:Time><tt:Date><tt:Year>${it.year}</tt:Year><tt:Month>${it.monthValue}</tt:Month><tt:Day>${it.dayOfMonth}</tt:Day></tt:Date></tt:UTCDateTime></tds:SystemDateAndTime>"
            }
            "GetServices" -> SERVICES.entries.joinToString("") { (path, ns) ->
                "<tds:Service><tds:Namespace>$ns</tds:Namespace><tds:XAddr>http://127.0.0.1:$port/onvif/$path</tds:XAddr><tds:Version><tt:Major>2</tt:Major><tt:Minor>60</tt:Minor></tds:Version></tds:Service>"
            }
            "GetProfiles" -> PROFILES.entries.joinToString("") { (token, title) ->
                "<trt:Profiles token=\"$token\" fixed=\"true\"><tt:Name>$title</tt:Name><tt:VideoSourceConfiguration token=\"vsc\"><tt:Name>Video</tt:Name><tt:SourceToken>camera1</tt:SourceToken></tt:VideoSourceConfiguration><tt:PTZConfiguration token=\"ptz0\"><tt:Name>PTZ</tt:Name><tt:NodeToken>node0</tt:NodeToken></tt:PTZConfiguration></trt:Profiles>"
            }
            "GetStreamUri" -> text(operation, "ProfileToken").takeIf { it in PROFILES }?.let {
                "<trt:MediaUri><tt:Uri>rtsp://127.0.0.1:${rtsp.port}/live/$it</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri>"
            }
            "GetConfigurationOptions" -> if (text(operation, "ConfigurationToken") != "ptz0") null else
                "<tptz:PTZConfigurationOptions><tt:Spaces><tt:ContinuousPanTiltVelocitySpace><tt:URI>$PAN_TILT</tt:URI><tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange><tt:YRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:YRange></tt:ContinuousPanTiltVelocitySpace><tt:ContinuousZoomVelocitySpace><tt:URI>$ZOOM</tt:URI><tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange></tt:ContinuousZoomVelocitySpace></tt:Spaces><tt:PTZTimeout><tt:Min>PT0S</tt:Min><tt:Max>PT10S</tt:Max></tt:PTZTimeout></tptz:PTZConfigurationOptions>"
            "ContinuousMove" -> first(operation, "PanTilt")?.takeIf { it.getAttribute("space") == PAN_TILT && text(operation, "ProfileToken") in PROFILES }?.let {
                ptz += "move ${it.getAttribute("x")} ${it.getAttribute("y")}"; ""
            } ?: first(operation, "Zoom")?.takeIf { it.getAttribute("space") == ZOOM }?.let { ptz += "zoom ${it.getAttribute("x")}"; "" }
            "Stop" -> {
                // Stop here records the command whatever ProfileToken is sent, while an ONVIF
                // device refuses a profile it does not have.
                ptz += "stop" + (if (text(operation, "PanTilt") == "true") " pan/tilt" else "") + (if (text(operation, "Zoom") == "true") " zoom" else ""); ""
            }
            "GetRecordings" -> "<trc:RecordingItem><tt:RecordingToken>$RECORDING</tt:RecordingToken><tt:Configuration><tt:Source><tt:SourceId>camera1</tt:SourceId><tt:Name>Front door</tt:Name><tt:Location>Entrance</tt:Location><tt:Description/><tt:Address/></tt:Source><tt:Content>Front door archive</tt:Content><tt:MaximumRetentionTime>PT0S</tt:MaximumRetentionTime></tt:Configuration></trc:RecordingItem>"
            "GetRecordingInformation" -> if (text(operation, "RecordingToken") != RECORDING) null else
                "<tse:RecordingInformation><tt:RecordingToken>$RECORDING</tt:RecordingToken><tt:Source><tt:SourceId>camera1</tt:SourceId><tt:Name>Front door</tt:Name><tt:Location/><tt:Description/><tt:Address/></tt:Source><tt:EarliestRecording>$archiveStart</tt:EarliestRecording><tt:LatestRecording>$archiveEnd</tt:LatestRecording><tt:Content>Front door archive</tt:Content><tt:RecordingStatus>Recording</tt:RecordingStatus></tse:RecordingInformation>"
            "GetReplayUri" -> if (text(operation, "RecordingToken") != RECORDING) null else "<trp:Uri>rtsp://127.0.0.1:${rtsp.port}/replay/$RECORDING</trp:Uri>"
            else -> null
        } ?: return reply(exchange, 400, namespace, "", fault("ter:InvalidArgVal"))
        operations += name
        reply(exchange, 200, namespace, name, body)
    }

    /**
     * Every refusal carries a single subcode, ter:InvalidArgVal or ter:NotAuthorized, and the
     * fixed text "Refused". ONVIF devices use more specific subcodes, such as ter:NoProfile for an
     * unknown profile token or ter:ActionNotSupported for an unknown operation.
     */
    private fun fault(reason: String) =
        "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>$reason</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">Refused</s:Text></s:Reason></s:Fault>"

    private fun reply(exchange: HttpExchange, status: Int, namespace: String, operation: String, body: String) {
        val content = if (operation.isEmpty()) body else "<t:${operation}Response>$body</t:${operation}Response>"
        val bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"$SOAP\" xmlns:t=\"$namespace\" xmlns:tt=\"http://www.onvif.org/ver10/schema\" " +
            "xmlns:tds=\"${SERVICES["device_service"]}\" xmlns:trt=\"${SERVICES["media"]}\" xmlns:tptz=\"${SERVICES["ptz"]}\" xmlns:trc=\"${SERVICES["recording"]}\" " +
            "xmlns:tse=\"${SERVICES["search"]}\" xmlns:trp=\"${SERVICES["replay"]}\" xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>$content</s:Body></s:Envelope>").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/soap+xml; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** RFC 7616 Digest (MD5, qop=auth) over a nonce this camera issued, each nonce used once. */
    private fun digest(exchange: HttpExchange): Boolean {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return false
        if (!header.startsWith("Digest ")) return false
        val fields = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]+))""").findAll(header).associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        val nonce = fields["nonce"] ?: return false
        // The nonce is removed on first use. RFC 7616 lets a client reuse a nonce with a rising
        // nc, so clients that do this get a fresh 401 challenge on every call to this stub.
        if (!nonces.remove(nonce) || fields["username"] != user || fields["realm"] != REALM || fields["uri"] != exchange.requestURI.toString()) return false
        val ha1 = md5("$user:$REALM:$password")
        val ha2 = md5("${exchange.requestMethod}:${fields["uri"]}")
        return fields["response"].equals(md5("$ha1:$nonce:${fields["nc"]}:${fields["cnonce"]}:${fields["qop"]}:$ha2"), ignoreCase = true)
    }

    /** WS-Security UsernameToken: Base64(SHA-1(nonce + Created + password)), Created within five minutes of this camera's clock. */
    private fun usernameToken(envelope: Element): Boolean {
        val token = first(envelope, "UsernameToken") ?: return false
        val created = text(token, "Created")
        val nonce = Base64.getDecoder().decode(text(token, "Nonce"))
        val expected = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + password.toByteArray())
        return text(token, "Username") == user &&
            Base64.getDecoder().decode(text(token, "Password")).contentEquals(expected) &&
            Duration.between(Instant.parse(created), Instant.now()).abs() <= Duration.ofMinutes(5)
    }

    override fun close() {
        http.stop(0)
        discovery.close()
        rtsp.close()
        dvrip.close()
    }

    companion object {
        const val REALM = "stand-in camera"
        const val RECORDING = "recording1"
        const val PAN_TILT = "http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace"
        const val ZOOM = "http://www.onvif.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace"
        private const val SOAP = "http://www.w3.org/2003/05/soap-envelope"
        private val DEVICE_ID = UUID.randomUUID()
        val PROFILES = linkedMapOf("main" to "Main stream", "sub" to "Sub stream")
        val SERVICES = linkedMapOf(
            "device_service" to "http://www.onvif.org/ver10/device/wsdl",
            "media" to "http://www.onvif.org/ver10/media/wsdl",
            "ptz" to "http://www.onvif.org/ver20/ptz/wsdl",
            "recording" to "http://www.onvif.org/ver10/recording/wsdl",
            "search" to "http://www.onvif.org/ver10/search/wsdl",
            "replay" to "http://www.onvif.org/ver10/replay/wsdl",
        )

        fun md5(value: String) = MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun parse(bytes: ByteArray): Element =
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(bytes.inputStream()).documentElement

        private fun children(element: Element): List<Element> =
            (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>()

        private fun first(element: Element, name: String): Element? = element.getElementsByTagNameNS("*", name).item(0) as Element?

        private fun text(element: Element, name: String): String = first(element, name)?.textContent?.trim().orEmpty()
    }
}
