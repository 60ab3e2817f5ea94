/*
 * Reads and checks SOAP/ONVIF XML that cameras send, and builds the signed SOAP requests sent to
 * them. parse screens the raw bytes for size and forbidden markup, then makes a streaming SAX pass
 * to limit nesting and element count. Only after that does it build a namespace-aware DOM, and it
 * rejects any document containing a Fault. response then isolates the one operation result inside
 * the envelope body. services, profiles and recordings read typed values from it through all and
 * text, which match local names in any namespace. envelope is the outbound side: it wraps an
 * operation body with an optional WS-Security UsernameToken header.
 */
package com.welriro.nativeapp

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory
import org.w3c.dom.Element
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

internal object NativeOnvifXml {
    /**
     * These namespace URIs serve as map keys in services, as the expected namespace in response,
     * and as the xmlns:t binding in envelope.
     */
    const val PTZ = "http://www.onvif.org/ver20/ptz/wsdl"

    const val SEARCH = "http://www.onvif.org/ver10/search/wsdl"

    const val REPLAY = "http://www.onvif.org/ver10/replay/wsdl"

    const val RECORDING = "http://www.onvif.org/ver10/recording/wsdl"

    const val MEDIA2 = "http://www.onvif.org/ver20/media/wsdl"

    const val MEDIA = "http://www.onvif.org/ver10/media/wsdl"

    const val DEVICE = "http://www.onvif.org/ver10/device/wsdl"

    fun parse(bytes: ByteArray): Element {
        // 2,097,152 bytes is 2 MiB, checked before any decoding or parsing.
        require(bytes.size <= 2_097_152) { "Camera response is too large." }
        val text = bytes.toString(Charsets.UTF_8)
        // The scan runs on the UTF-8 text of the whole payload, so DOCTYPE or ENTITY markers are
        // refused even inside comments or CDATA, before either parser runs.
        require(
            !text.contains("<!DOCTYPE", ignoreCase = true) &&
                !text.contains("<!ENTITY", ignoreCase = true) &&
                !text.contains('\u0000')
        ) { "Unsafe camera XML was refused." }
        val parser = SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
        }.newSAXParser()
        // A streaming pass first bounds nesting depth and element count before the DOM is built.
        val reader = parser.xmlReader.apply {
            // Any lookup of an external entity aborts the parse instead of fetching anything.
            setEntityResolver { _, _ -> throw IllegalArgumentException("External entities are not allowed") }
            errorHandler = object : DefaultHandler() {
                // Rethrowing here turns recoverable parser errors into hard failures, so they
                // cannot be reported and then skipped.
                override fun error(exception: SAXParseException) = throw exception
                override fun fatalError(exception: SAXParseException) = throw exception
            }
            contentHandler = object : DefaultHandler() {
                // depth counts the elements open right now; nodes counts every start tag seen, and
                // neither value is ever reset.
                private var depth = 0
                private var nodes = 0

                override fun startElement(
                    uri: String?,
                    localName: String?,
                    qName: String?,
                    attributes: Attributes?
                ) {
                    depth += 1
                    nodes += 1
                    // A 65th nested level fails, and so does an 8,193rd element anywhere, however
                    // shallow. The IllegalArgumentException thrown here is caught below and
                    // replaced.
                    require(depth <= 64 && nodes <= 8_192) {
                        "Camera XML exceeds structural limits."
                    }
                }

                override fun endElement(uri: String?, localName: String?, qName: String?) {
                    depth -= 1
                }
            }
        }
        try {
            reader.parse(InputSource(ByteArrayInputStream(bytes)))
        } catch (e: Exception) {
            // A broken limit and malformed XML both surface as this same exception, and the cause
            // is not attached.
            throw IllegalStateException("The camera returned invalid or excessive XML.")
        }
        val builder = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
            // runCatching lets parsers that lack a feature carry on. The text check above has
            // already excluded DOCTYPE declarations.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        }.newDocumentBuilder().apply {
            setEntityResolver { _, _ -> throw IllegalArgumentException("External entities are not allowed") }
            setErrorHandler(object : DefaultHandler() {
                override fun error(exception: SAXParseException) = throw exception
                override fun fatalError(exception: SAXParseException) = throw exception
            })
        }
        val document: Element = try {
            // The same bytes are parsed a second time; this DOM pass relies on the SAX pass having
            // already enforced the structural bounds.
            builder.parse(ByteArrayInputStream(bytes)).documentElement
        } catch (e: Exception) {
            throw IllegalStateException("The camera returned invalid XML.")
        }
        // A Fault in any namespace and at any depth, not only directly under Body, rejects the
        // whole document.
        require(all(document, "Fault").isEmpty()) {
            "The camera refused this ONVIF operation. Check its user permissions and supported services."
        }
        return document
    }

    /**
     * Requires a SOAP 1.2 Envelope root, exactly one Body child and exactly one element inside
     * that Body. That element's name must be the operation plus "Response", in the given
     * namespace. For example, "GetProfiles" with MEDIA expects GetProfilesResponse in the ver10
     * media namespace. Text and comment nodes are ignored when counting.
     */
    fun response(root: Element, namespace: String, operation: String): Element {
        require(root.localName == "Envelope" && root.namespaceURI == "http://www.w3.org/2003/05/soap-envelope") {
            "The camera returned no SOAP envelope."
        }
        val bodies = root.childElements().filter {
            it.localName == "Body" && it.namespaceURI == "http://www.w3.org/2003/05/soap-envelope"
        }
        require(bodies.size == 1) { "The camera returned an ambiguous SOAP body." }
        val children = bodies.single().childElements()
        require(
            children.size == 1 &&
                children.single().localName == "${operation}Response" &&
                children.single().namespaceURI == namespace
        ) { "The camera returned an unexpected ONVIF response." }
        return children.single()
    }

    /**
     * Only direct children are returned, and non-element nodes are dropped.
     */
    private fun Element.childElements(): List<Element> = (0 until childNodes.length)
        .map { childNodes.item(it) }
        .filterIsInstance<Element>()

    fun all(parent: Element, name: String): List<Element> {
        // The "*" wildcard matches the local name in any namespace, among all descendants in
        // document order; the parent itself is not included.
        val nodes = parent.getElementsByTagNameNS("*", name)
        require(nodes.length <= 2_048) { "Too many camera records." }
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    /**
     * Gives the trimmed text of the first match, including text from nested descendants. It
     * returns "" when there is no match and cuts the result to 4,096 characters.
     */
    fun text(parent: Element, name: String): String = all(parent, name)
        .firstOrNull()
        ?.textContent
        ?.trim()
        .orEmpty()
        .take(4_096)

    fun token(value: String): String {
        // An empty value, one over 256 characters or one with a control character below 0x20
        // throws; valid input is returned unchanged.
        require(value.length in 1..256 && value.none { it.code < 0x20 }) { "Invalid ONVIF token." }
        return value
    }

    fun services(root: Element, host: String): NativeCameraServices {
        val values = linkedMapOf<String, String>()
        // A later Service with the same namespace replaces an earlier one. Each address goes
        // through NativeCameraRules.endpoint with the expected host.
        all(root, "Service").forEach { service ->
            val namespace = text(service, "Namespace")
            val address = text(service, "XAddr")
            if (namespace in setOf(MEDIA, MEDIA2, PTZ, RECORDING, REPLAY, SEARCH) && address.isNotBlank()) {
                values[namespace] = NativeCameraRules.endpoint(address, expectedHost = host).toString()
            }
        }
        // Older GetCapabilities-style answers name each service by element instead of namespace.
        mapOf(
            "Media" to MEDIA,
            "PTZ" to PTZ,
            "Recording" to RECORDING,
            "Replay" to REPLAY,
            "Search" to SEARCH
        ).forEach { (local, namespace) ->
            all(root, local).firstOrNull()?.let {
                val address = text(it, "XAddr")
                // This pass runs second, so for the same namespace it replaces an address found by
                // the Service pass. MEDIA2 can only come from that first pass.
                if (address.isNotBlank()) values[namespace] = NativeCameraRules.endpoint(address, expectedHost = host).toString()
            }
        }
        return NativeCameraServices(
            values[MEDIA],
            values[MEDIA2],
            values[PTZ],
            values[RECORDING],
            values[REPLAY],
            values[SEARCH]
        )
    }

    /**
     * A Media2 profile marks PTZ with a "PTZ" element, while an older profile uses
     * "PTZConfiguration". The PTZ token is the first match's token attribute, or "" if there is
     * none. A blank Name falls back to the token attribute. One invalid profile token makes the
     * whole call throw.
     */
    fun profiles(root: Element, media2: Boolean): List<NativeCameraProfile> = all(root, "Profiles")
        .also { require(it.size <= 256) { "Too many camera profiles." } }
        .map { profile ->
        val token = profile.getAttribute("token").let(::token)
        val name = text(profile, "Name").ifBlank { profile.getAttribute("token") }.let(NativeCameraRules::safeText)
        val ptzTag = if (media2) "PTZ" else "PTZConfiguration"
        NativeCameraProfile(
            token,
            name,
            media2,
            all(profile, ptzTag).isNotEmpty(),
            text(profile, "SourceToken"),
            all(profile, ptzTag).firstOrNull()?.getAttribute("token").orEmpty()
        )
    }

    /**
     * Each item needs a valid RecordingToken, or the whole call throws. Blank Content falls back
     * to that token before going through safeText.
     */
    fun recordings(root: Element): List<NativeCameraRecording> = all(root, "RecordingItem")
        .also { require(it.size <= 256) { "Too many recordings; select a smaller recorder archive." } }
        .map { recording ->
        NativeCameraRecording(
            token(text(recording, "RecordingToken")),
            NativeCameraRules.safeText(text(recording, "Content").ifBlank { text(recording, "RecordingToken") }),
            NativeCameraRules.safeText(text(recording, "SourceId"))
        )
    }

    /**
     * The now and nonce parameters can be supplied; by default they are the current time and 20
     * fresh random bytes. namespace and body are inserted verbatim, while user goes through
     * NativeCameraRules.xml. The digest is always computed, but the header appears only when user
     * is not blank.
     */
    fun envelope(
        namespace: String,
        operation: String,
        body: String,
        user: String,
        password: String,
        now: Instant = Instant.now(),
        nonce: ByteArray = ByteArray(20).also { SecureRandom().nextBytes(it) }
    ): ByteArray {
        // operation is letters only because it is placed directly into the opening and closing
        // tags.
        require(operation.matches(Regex("[A-Za-z]+")))
        // Instant.toString gives ISO-8601 UTC. The same string feeds the digest and the Created
        // element, so the two stay identical.
        val created = now.toString()
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        // WS-Security PasswordDigest: SHA-1 over nonce, creation time and password.
        val digest = try {
            MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray(Charsets.UTF_8) + passwordBytes)
        } finally {
            // The UTF-8 copy of the password is zeroed even if hashing fails, but the password
            // String itself is left untouched.
            passwordBytes.fill(0)
        }
        val security = if (user.isBlank()) "" else {
            "<s:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
                "<wsse:UsernameToken><wsse:Username>${NativeCameraRules.xml(user)}</wsse:Username>" +
                "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" +
                Base64.getEncoder().encodeToString(digest) + "</wsse:Password>" +
                "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" +
                Base64.getEncoder().encodeToString(nonce) + "</wsse:Nonce>" +
                "<wsu:Created xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">$created</wsu:Created>" +
                "</wsse:UsernameToken></wsse:Security></s:Header>"
        }
        return ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:t=\"$namespace\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">" +
            security + "<s:Body><t:$operation>$body</t:$operation></s:Body></s:Envelope>").toByteArray(Charsets.UTF_8)
    }
}
