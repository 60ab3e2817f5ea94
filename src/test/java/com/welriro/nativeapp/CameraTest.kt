/*
 * Drives the camera screen through Driver against a loopback camera. Opening the screen first
 * needs a Medium trial. The tests then add devices, load ONVIF profiles and vendor channel
 * templates, view live RTSP and DVRIP video, and play a recorded interval. Discovery is aimed at
 * the camera's own address, and a decoder registered with Robolectric records every H.264 access
 * unit it is fed so the DVRIP path can be checked. The polling helper advances the main looper
 * while the camera's threads answer.
 */
package com.welriro.nativeapp

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.Surface
import android.view.SurfaceView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import standin.StandInCamera
import standin.StandInVideo
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The camera screen opened from MainActivity's menu (once a trial gives "vision"), against the stand-in camera on loopback. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * The tests check results against this camera's own device service, password, RTSP request
     * log, PTZ log and DVRIP event log.
     */
    private val camera = StandInCamera("admin", "Gate-Code-7")
    private lateinit var app: Driver
    /** Access units the Android H.264 decoder was given. */
    private val decoded = CopyOnWriteArrayList<ByteArray>()

    @Before
    fun open() {
        NativeOnvifDiscovery.probeTarget = camera.discoveryAddress
        // Registers a video/avc decoder, up to 1920 × 1080 at High profile, so that a decoder
        // lookup for H.264 finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setIsEncoder(false).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel52 }))
                .build()).build())
        // 1 shl 20 gives input and output buffers of 1,048,576 bytes. Each input is copied through
        // duplicate(), so its position stays put and output.put(input) passes the same bytes on.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
            decoded += ByteArray(input.remaining()).also { input.duplicate().get(it) }
            output.put(input)
        })
        app = Driver()
        app.createBusiness()
        app.tap("Cameras")
        // Without a subscription or trial the first tap is refused with this dialog, so a trial is
        // started before the screen can open.
        assertEquals("Cameras require this business's Medium or Large access, or its active trial.", dialog())
        app.tap("Subscription licence")
        app.tap("Start free five-day Medium trial")
        dialog()
        until("the trial") { app.sees("Your five-day local trial has started.") }
        app.tap("Back")
        app.tap("Cameras")
        until("the camera list") { app.sees("Cameras & recorders") }
    }

    /**
     * The screen is closed only if it is still the current one, and this happens before the camera
     * is shut.
     */
    @After
    fun close() {
        (app.activity.current as? NativeCameraScreen)?.close()
        camera.close()
    }

    /**
     * Polls for up to 30 seconds. Each round runs main-looper tasks for 50 ms and sleeps 20 ms so
     * the app's and camera's threads can progress. On timeout the assertion lists the texts on
     * screen.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!condition()) {
            assertTrue("Waited for $what; screen: ${app.texts()}", System.nanoTime() < deadline)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun addDevice(password: String = camera.password) {
        app.tap("Add camera / DVR / NVR")
        app.type("Device name", "Front gate")
        app.type("ONVIF service address", camera.deviceService)
        fill(password)
    }

    private fun fill(password: String) {
        app.type("Camera / ONVIF username", "admin")
        // The password field is found through the first visible text containing "password". The
        // form must hold exactly one checkbox, which is ticked before saving.
        app.type(app.texts().first { "password" in it }, password)
        app.views().filterIsInstance<CheckBox>().single().isChecked = true
        app.tap("Save device")
        // The save counts as done once "Load ONVIF channels" appears on the device screen.
        until("the device saved") { app.sees("Load ONVIF channels") }
    }

    /** The message of the dialog showing, whose positive button is then pressed. */
    private fun dialog(): String {
        until("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // If the dialog has no message view, ?. yields null and toString() turns it into the text
        // "null". Either kind of alert dialog then has its positive button pressed the same way.
        val message = dialog.findViewById<TextView>(android.R.id.message)?.text.toString()
        (if (dialog is AlertDialog) dialog.getButton(AlertDialog.BUTTON_POSITIVE) else (dialog as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)).performClick()
        app.idle()
        return message
    }

    /** Robolectric never creates a SurfaceView's surface, so the player is given one as Android would. */
    private fun surface() {
        until("the player") { app.views().any { it is PlayerView } }
        (app.views().filterIsInstance<PlayerView>().single().player as ExoPlayer).setVideoSurface(Surface(SurfaceTexture(1)))
    }

    @Test
    fun discoverAddEditAndRemoveADevice() {
        app.tap("Find ONVIF devices on Wi-Fi")
        until("discovery") { app.sees("devices responded") }
        app.tap("ONVIF device · 127.0.0.1")
        assertEquals(camera.deviceService, app.field<EditText>("ONVIF service address").text.toString())
        app.type("Device name", "Front gate")
        // The device is first saved with a wrong password, so loading channels fails with the
        // refusal dialog and the list still shows 0 saved channels.
        fill("wrong password")
        app.tap("Load ONVIF channels")
        assertEquals("The camera refused authentication. Check its ONVIF user and permissions.", dialog())
        app.tap("Back to device")
        app.tap("Back to cameras")
        until("the list") { app.sees("127.0.0.1 · 0 saved channels") }
        app.tap("Edit device")
        // Editing the device and saving it with the right password lets the profiles load.
        fill(camera.password)
        app.tap("Load ONVIF channels")
        until("profiles") { app.sees("Main stream") }
        app.tap("Back to device")
        app.tap("Back to cameras")
        until("the list") { app.sees("Front gate") }
        app.tap("Remove device")
        // Removal asks for confirmation, which dialog() accepts.
        assertTrue(dialog().startsWith("Remove this branch's local camera setup"))
        until("an empty list") { app.sees("No cameras saved for this branch") }
    }

    @Test
    fun channelsFromOnvifProfilesAndVendorTemplates() {
        addDevice()
        app.tap("Load ONVIF channels")
        until("profiles") { app.sees("Sub stream") }
        // Both loaded profiles share the label ONVIF Media1.
        assertEquals(2, app.texts().count { it == "ONVIF Media1" })
        app.tap("Back to device")
        app.tap("Add RTSP / XMEye channel")
        app.choose("Address template", "Dahua")
        app.type("Recorder channel (1–256)", "2")
        app.tap("Fill selected template")
        // The template fills in the device's own host, with channel 2 and subtype 1.
        assertEquals("rtsp://127.0.0.1:554/cam/realmonitor?channel=2&subtype=1", app.field<EditText>("Channel address (without username or password)").text.toString())
        app.type("Channel name", "Yard")
        app.tap("Save channel")
        until("the channel") { app.sees("Yard") }
        app.tap("Back to cameras")
        // Only the manually saved channel is counted; the ONVIF profiles that were loaded do not
        // add to the count.
        until("the list") { app.sees("127.0.0.1 · 1 saved channels") }
    }

    @Test
    fun liveViewOverRtspWithPtzAndOverDvrip() {
        addDevice()
        app.tap("Load ONVIF channels")
        until("profiles") { app.sees("Main stream") }
        app.tap("View stream")
        surface()
        until("video") { app.sees("Live video received") }
        app.tap("Load supported PTZ controls")
        until("PTZ") { app.sees("Zoom in") }
        app.tap("Left")
        until("a stop") { "stop pan/tilt" in camera.ptz }
        // One Left tap produces exactly a pan move of -0.3 with no tilt, followed by a stop.
        assertEquals(listOf("move -0.3 0.0", "stop pan/tilt"), camera.ptz)
        // PLAY requests carry Digest authorization built from the device's credentials.
        assertTrue(camera.rtsp.requests.any { it.startsWith("PLAY ") && "Authorization: Digest" in it })

        app.tap("Stop video / back to channels")
        app.tap("Add RTSP / XMEye channel")
        app.choose("Address template", "XMEye / iCSee (DVRIP)")
        app.idle()
        // Choosing the DVRIP template switches the default port to 34567, which is then replaced
        // with the port the camera listens on.
        assertEquals("34567", app.field<EditText>("Video port (RTSP 554 / DVRIP 34567)").text.toString())
        app.type("Video port (RTSP 554 / DVRIP 34567)", camera.dvrip.port.toString())
        app.tap("Fill selected template")
        app.tap("Save channel")
        until("the channel") { app.sees("View channel") }
        decoded.clear()
        app.tap("View channel")
        val video = app.views().filterIsInstance<SurfaceView>().single()
        // The fake holder never reports a surface, so its callbacks are told directly that one was
        // created.
        shadowOf(video).fakeSurfaceHolder.let { holder -> holder.callbacks.forEach { it.surfaceCreated(holder) } }
        // Waits for an access unit containing a NAL unit whose type, the low five bits of its
        // first byte, is 7, a sequence parameter set.
        until("decoded DVRIP video") { decoded.any { frame -> StandInVideo.units(frame).any { it[0].toInt() and 0x1f == 7 } } }
        // The camera saw a login first, then channel 0 stream Extra1 claimed and then started, in
        // that order.
        assertEquals(listOf("login admin", "claim 0 Extra1", "start 0 Extra1"), camera.dvrip.events.take(3))
    }

    @Test
    fun recordedPlaybackOfAChosenInterval() {
        addDevice()
        app.tap("Recordings on device")
        until("recordings") { app.sees("Front door archive") }
        app.tap("Choose recorded date / time")
        until("the interval") { app.sees("Play selected recording") }
        // By default the chosen interval ends at the archive's end.
        assertTrue(app.sees("End: ${camera.archiveEnd}"))
        app.tap("Play selected recording")
        surface()
        until("recorded video") { app.sees("Recorded video received") }
        val clock = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        val range = "Range: clock=${clock.format(camera.archiveEnd.minusSeconds(300))}-${clock.format(camera.archiveEnd)}"
        // The PLAY must ask for the five minutes before the archive's end, in UTC clock form,
        // together with the replay requirement header.
        assertTrue(camera.rtsp.requests.toString(), camera.rtsp.requests.any { it.startsWith("PLAY ") && range in it && "Require: onvif-replay" in it })
    }
}
