/*
 * Wraps a camera's ONVIF SOAP services to find its service endpoints, list media profiles, resolve
 * live and replay RTSP URIs, read archive time bounds and drive continuous PTZ moves. Every
 * request goes through call, which checks the target URL against the device host and runs a
 * one-time clock check. It then builds an envelope with the device credentials and a timestamp
 * shifted by the camera's clock offset, and posts it. authorize is called before and after each
 * exchange, and request and response bytes are zeroed once used. Most public methods take the
 * NativeCameraServices that services() returns, so services() normally runs first.
 */
package com.welriro.nativeapp

import java.io.Closeable
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.abs
import org.w3c.dom.Element

/**
 * When request is supplied it replaces transport.post for every exchange, receiving URL, SOAP
 * action, envelope bytes, username and password in that order.
 */
internal class NativeOnvifClient(
    private val device: NativeCameraDevice,
    private val authorize: () -> Unit,
    private val request: ((String, String, ByteArray, String, String) -> ByteArray)? = null,
) : Closeable {
    /**
     * Holds the URIs of usable continuous velocity spaces; either is null when the camera offers
     * no suitable space for that axis.
     */
    data class PtzAxes(val panTiltSpace: String?, val zoomSpace: String?)

    /**
     * Every later service URL and returned stream URI is checked against this host.
     */
    private val host = NativeCameraRules.endpoint(device.endpoint).host
    /**
     * Seconds added to local time for each envelope timestamp; it stays 0 until a clock check
     * succeeds.
     */
    private var clockOffsetSeconds = 0L
    /**
     * Set before the request, so the check runs at most once per client even when it fails.
     */
    private var clockChecked = false
    private val transport = NativeCameraTransport(
        host,
        device.pin,
        device.clearLanAccepted,
    )

    /**
     * Compares the camera's UTC clock with local time taken just before the request and stores the
     * difference in seconds.
     */
    private fun syncClock() {
        if (clockChecked) return
        clockChecked = true
        authorize()
        val localBefore = Instant.now()
        // Sent without credentials, since the offset needed for authenticated timestamps is not
        // known yet.
        val xml = NativeOnvifXml.envelope(DEVICE_NS, "GetSystemDateAndTime", "", "", "")
        val remote = try {
            val bytes = (request ?: transport::post)(
                device.endpoint,
                "$DEVICE_NS/GetSystemDateAndTime",
                xml,
                "",
                "",
            )
            try {
                val body = NativeOnvifXml.response(
                    NativeOnvifXml.parse(bytes),
                    DEVICE_NS,
                    "GetSystemDateAndTime",
                )
                // This return leaves syncClock early with the offset unchanged; both finally
                // blocks still zero the buffers.
                val utc = NativeOnvifXml.all(body, "UTCDateTime").firstOrNull() ?: return
                // A missing or non-numeric field throws here and lands in the catch below, so no
                // offset is applied.
                fun number(name: String): Int = NativeOnvifXml.text(utc, name).toInt()
                LocalDateTime.of(
                    number("Year"),
                    number("Month"),
                    number("Day"),
                    number("Hour"),
                    number("Minute"),
                    number("Second"),
                ).toInstant(ZoneOffset.UTC)
            } finally {
                bytes.fill(0)
            }
        } catch (error: Exception) {
            // The clock check is best effort; without an answer no offset is applied.
            authorize()
            return
        } finally {
            xml.fill(0)
        }
        authorize()
        // Example: local 12:00:00 and camera 12:00:30 give 30, so every later envelope is stamped
        // 30 s ahead of local time.
        val difference = Duration.between(localBefore, remote).seconds
        // Over 86400 seconds either way, this throws to the caller of call. clockChecked is
        // already true, so later calls skip the check and use offset 0.
        require(abs(difference) <= 24L * 60L * 60L) {
            "The camera clock differs by more than 24 hours. Correct its clock in the camera settings before using ONVIF."
        }
        clockOffsetSeconds = difference
    }

    /**
     * Returns the response element for operation, with the SOAP action formed as
     * namespace/operation.
     */
    private fun call(url: String, namespace: String, operation: String, body: String = ""): Element {
        authorize()
        // The result is unused; only the check of url against the device host matters.
        NativeCameraRules.endpoint(url, expectedHost = host)
        // Runs before the envelope is built, so even the first authenticated request carries the
        // corrected time.
        syncClock()
        val xml = NativeOnvifXml.envelope(
            namespace,
            operation,
            body,
            device.username,
            device.password,
            Instant.now().plusSeconds(clockOffsetSeconds),
        )
        val response = try {
            (request ?: transport::post)(
                url,
                "$namespace/$operation",
                xml,
                device.username,
                device.password,
            )
        } finally {
            xml.fill(0)
        }
        authorize()
        return try {
            NativeOnvifXml.response(NativeOnvifXml.parse(response), namespace, operation)
        } finally {
            response.fill(0)
        }
    }

    /**
     * Any failure of GetServices falls back to GetCapabilities, and a failure there propagates
     * unchanged.
     */
    fun services(): NativeCameraServices {
        val response = runCatching {
            call(device.endpoint, DEVICE_NS, "GetServices", "<t:IncludeCapability>false</t:IncludeCapability>")
        }.getOrElse { call(device.endpoint, DEVICE_NS, "GetCapabilities", "<t:Category>All</t:Category>") }
        return NativeOnvifXml.services(response, host)
    }

    /**
     * Tries Media2 first, then Media, and returns the first non-empty profile list. An empty list
     * moves on to the next service, and an error is kept for reporting.
     */
    fun profiles(services: NativeCameraServices): List<NativeCameraProfile> {
        var last: Exception? = null
        for ((endpoint, media2) in listOf(services.media2 to true, services.media to false)) {
            val serviceEndpoint = endpoint ?: continue
            try {
                val namespace = if (media2) MEDIA2_NS else MEDIA_NS
                val body = if (media2) "<t:Type>All</t:Type>" else ""
                val profiles = NativeOnvifXml.profiles(
                    call(serviceEndpoint, namespace, "GetProfiles", body),
                    media2,
                )
                if (profiles.isNotEmpty()) return profiles
            } catch (error: Exception) {
                last = error
            }
        }
        // Throws the error from the last service that failed. If no service failed, because both
        // were absent or returned nothing, it throws the generic message.
        throw last ?: IllegalStateException(
            "No ONVIF media profiles were advertised. Add a manual RTSP channel if the recorder supports it.",
        )
    }

    fun stream(services: NativeCameraServices, profile: NativeCameraProfile): String {
        // The profile's media2 flag picks the service version that produced it, because tokens
        // belong to that service.
        val endpoint = (if (profile.media2) services.media2 else services.media)
            ?: throw IllegalArgumentException("The camera media service is unavailable.")
        val namespace = if (profile.media2) MEDIA2_NS else MEDIA_NS
        val body = if (profile.media2) {
            "<t:Protocol>RTSP</t:Protocol><t:ProfileToken>${NativeCameraRules.xml(profile.token)}</t:ProfileToken>"
        } else {
            "<t:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></t:StreamSetup><t:ProfileToken>${NativeCameraRules.xml(profile.token)}</t:ProfileToken>"
        }
        val uri = NativeOnvifXml.text(call(endpoint, namespace, "GetStreamUri", body), "Uri")
        // The URI the camera returns is checked against the device host before being handed out.
        return NativeCameraRules.stream(uri, host).toString()
    }

    fun recordings(services: NativeCameraServices): List<NativeCameraRecording> {
        val endpoint = services.recording
            ?: throw IllegalStateException("This device does not advertise ONVIF recording control. Use its vendor app for its archive.")
        // Listing recordings is refused unless replay is also advertised, since replay() needs it
        // to play a recording.
        if (services.replay == null) {
            throw IllegalArgumentException("This device does not advertise ONVIF replay.")
        }
        return NativeOnvifXml.recordings(call(endpoint, RECORDING_NS, "GetRecordings"))
    }

    fun replay(services: NativeCameraServices, recording: NativeCameraRecording): String {
        val endpoint = services.replay ?: throw IllegalStateException("This device does not advertise ONVIF replay.")
        val body = "<t:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></t:StreamSetup><t:RecordingToken>${NativeCameraRules.xml(recording.token)}</t:RecordingToken>"
        val uri = NativeOnvifXml.text(call(endpoint, REPLAY_NS, "GetReplayUri", body), "Uri")
        return NativeCameraRules.stream(uri, host).toString()
    }

    /**
     * Returns the earliest and latest archive instants for one recording from the search service.
     */
    fun recordingWindow(
        services: NativeCameraServices,
        recording: NativeCameraRecording,
    ): Pair<Instant, Instant> {
        val endpoint = services.search ?: throw IllegalStateException(
            "This recorder does not advertise ONVIF archive timing. Try its advertised replay stream or vendor archive player.",
        )
        val information = call(
            endpoint,
            SEARCH_NS,
            "GetRecordingInformation",
            "<t:RecordingToken>${NativeCameraRules.xml(recording.token)}</t:RecordingToken>",
        )
        val start = try {
            Instant.parse(NativeOnvifXml.text(information, "EarliestRecording"))
        } catch (error: Exception) {
            throw IllegalStateException("The recorder did not provide a valid archive start time.")
        }
        val end = try {
            Instant.parse(NativeOnvifXml.text(information, "LatestRecording"))
        } catch (error: Exception) {
            throw IllegalStateException("The recorder did not provide a valid archive end time.")
        }
        // The start must not be before the epoch, the end must be after the start and not after
        // 2100-01-01. For example, equal start and end fail.
        require(start >= Instant.parse("1970-01-01T00:00:00Z") && end > start && end <= Instant.parse("2100-01-01T00:00:00Z")) {
            "The recorder returned invalid archive timing."
        }
        return start to end
    }

    /**
     * Asks the PTZ service for the configuration's options and picks the continuous velocity
     * spaces that move() needs.
     */
    fun ptzAxes(services: NativeCameraServices, profile: NativeCameraProfile): PtzAxes {
        require(profile.ptz && services.ptz != null && profile.ptzConfiguration.isNotBlank()) {
            "This profile has no supported PTZ configuration."
        }
        val options = call(
            services.ptz,
            PTZ_NS,
            "GetConfigurationOptions",
            "<t:ConfigurationToken>${NativeCameraRules.xml(profile.ptzConfiguration)}</t:ConfigurationToken>",
        )
        // A space is usable only if its first range on each needed axis
        // is finite and covers at least -0.5..0.5.
        fun Element.zeroInRange(name: String): Boolean {
            val range = NativeOnvifXml.all(this, name).firstOrNull() ?: return false
            val minimum = NativeOnvifXml.text(range, "Min").toDoubleOrNull()
            val maximum = NativeOnvifXml.text(range, "Max").toDoubleOrNull()
            return minimum != null && maximum != null && minimum.isFinite() &&
                maximum.isFinite() && minimum <= -0.5 && maximum >= 0.5
        }
        // The first matching space wins. Its URI must be 1 to 256 characters with no space or
        // control character, since every code below 0x21 is rejected. Pan/tilt also needs a valid
        // YRange. A range of -1..1 passes, but 0..1 does not.
        fun space(name: String, panTilt: Boolean): String? = NativeOnvifXml.all(options, name)
            .firstOrNull { it.zeroInRange("XRange") && (!panTilt || it.zeroInRange("YRange")) }
            ?.let { NativeOnvifXml.text(it, "URI") }
            ?.takeIf { it.length in 1..256 && it.none { character -> character.code < 0x21 } }
        return PtzAxes(
            space("ContinuousPanTiltVelocitySpace", true),
            space("ContinuousZoomVelocitySpace", false),
        )
    }

    fun move(services: NativeCameraServices, profile: NativeCameraProfile, x: Double, y: Double, zoom: Double) {
        require(profile.ptz && services.ptz != null) { "This profile does not advertise PTZ." }
        // Exactly one axis may be non-zero, and each must lie in -0.5..0.5. For example, x=0.3
        // with y=0 and zoom=0 sends a pan/tilt velocity, while x=0.3 with zoom=0.2 is rejected.
        require((listOf(x, y, zoom).all { it.isFinite() && it in -0.5..0.5 }) && listOf(x, y, zoom).count { it != 0.0 } == 1) {
            "Invalid PTZ direction."
        }
        // Each move carries a 0.4 s timeout, so the camera stops on its own
        // unless the move is sent again.
        val axes = ptzAxes(services, profile)
        // A non-zero zoom selects the zoom space; otherwise x and y go out together in the
        // pan/tilt space.
        val velocity = when {
            zoom != 0.0 -> "<tt:Zoom x=\"$zoom\" space=\"${NativeCameraRules.xml(
                axes.zoomSpace ?: throw IllegalStateException("Continuous zoom is not advertised for this profile."),
            )}\"/>"
            else -> "<tt:PanTilt x=\"$x\" y=\"$y\" space=\"${NativeCameraRules.xml(
                axes.panTiltSpace ?: throw IllegalStateException("Continuous pan/tilt is not advertised for this profile."),
            )}\"/>"
        }
        call(services.ptz, PTZ_NS, "ContinuousMove", "<t:ProfileToken>${NativeCameraRules.xml(profile.token)}</t:ProfileToken><t:Velocity>$velocity</t:Velocity><t:Timeout>PT0.4S</t:Timeout>")
    }

    /**
     * Returns quietly when no PTZ service is advertised; panTilt and zoom choose which motions the
     * camera halts.
     */
    fun stop(services: NativeCameraServices, profile: NativeCameraProfile, panTilt: Boolean = true, zoom: Boolean = true) {
        services.ptz ?: return
        call(services.ptz, PTZ_NS, "Stop", "<t:ProfileToken>${NativeCameraRules.xml(profile.token)}</t:ProfileToken><t:PanTilt>$panTilt</t:PanTilt><t:Zoom>$zoom</t:Zoom>")
    }

    /**
     * Closing releases the transport even when an injected request function was used instead.
     */
    override fun close() = transport.close()

    /**
     * Each namespace is both the envelope namespace and the prefix of the SOAP action built in
     * call.
     */
    private companion object {
        const val DEVICE_NS = "http://www.onvif.org/ver10/device/wsdl"
        const val MEDIA_NS = "http://www.onvif.org/ver10/media/wsdl"
        const val MEDIA2_NS = "http://www.onvif.org/ver20/media/wsdl"
        const val PTZ_NS = "http://www.onvif.org/ver20/ptz/wsdl"
        const val RECORDING_NS = "http://www.onvif.org/ver10/recording/wsdl"
        const val REPLAY_NS = "http://www.onvif.org/ver10/replay/wsdl"
        const val SEARCH_NS = "http://www.onvif.org/ver10/search/wsdl"
    }
}
