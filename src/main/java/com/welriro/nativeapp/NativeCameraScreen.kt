/*
 * Runs a multi-screen camera and recorder workflow inside one activity: saved devices, ONVIF
 * discovery, channel editing, live and recorded playback, and PTZ. Each screen is rebuilt by
 * root(), which tears down the previous screen's players, ONVIF client, discovery and multicast
 * lock before showing a new column. Blocking repository, discovery and ONVIF work goes through
 * run(), which submits it to a two-thread pool tagged with a gate ticket and posts the result to
 * the main thread only if gate.finish accepts that ticket. authorize() is checked before and after
 * the work and again on the main thread. close() returns early on repeat calls, releases the same
 * resources as root(), then shuts the pool down.
 */
package com.welriro.nativeapp

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.MulticastLock
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import java.io.Closeable
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Screen controller bound to the business and branch scope that current() returns at construction;
 * alive reports whether the host can still show UI, display swaps in each new screen, and back
 * leaves the camera area.
 */
internal class NativeCameraScreen(
    private val activity: Activity,
    private val ui: NativeUi,
    private val current: () -> NativeCameraScope,
    private val alive: () -> Boolean,
    private val display: (View) -> Unit,
    private val back: () -> Unit,
) : Closeable {
    /**
     * Snapshot of the scope; authorize() compares current() against it, so switching business or
     * branch afterwards makes every later access fail.
     */
    private val scope = current()
    private val repository = NativeCameraRepository(activity, current)
    /**
     * Two threads: run() jobs and the PTZ stop dispatched by stopMotion() share this pool, so a
     * stop can be queued beside a running job.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * Results of worker jobs are posted through this main-looper handler so views are only touched
     * on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val gate = NativeCameraViewGate()
    /**
     * Set only on pool threads for the length of a run() job; the UI thread sees null here.
     */
    private val workerTicket = ThreadLocal<Long>()
    /**
     * Last submitted job, kept so root() and close() can cancel it with interruption.
     */
    private var operation: Future<*>? = null
    private var player: NativeCameraPlayer? = null
    private var dvripPlayer: NativeDvripPlayer? = null
    private var onvif: NativeOnvifClient? = null
    private var discovery: NativeOnvifDiscovery? = null
    /**
     * Held only while discovery is running; released on success, by root() or by close().
     */
    private var multicast: WifiManager.MulticastLock? = null
    /**
     * Pending PTZ stop for a movement still in progress; set when a direction is tapped, cleared
     * when the move job delivers or when stopMotion() dispatches it.
     */
    private var stopAction: (() -> Unit)? = null
    /**
     * Guards onvif, which client() replaces on worker threads while root() and close() clear it on
     * the UI thread.
     */
    private val networkLock = Any()

    /**
     * Volatile because worker threads read it through authorize() while close() writes it on the
     * UI thread.
     */
    @Volatile
    private var closed = false

    /**
     * True while the gate reports a job in flight; run() ignores new requests in that state.
     */
    val isBusy: Boolean get() = gate.busy

    // Worker threads carry a ticket that must still match the current view; the UI thread carries none.
    private fun authorize() {
        // check() throws IllegalStateException, so safeError() shows this exact message: it is
        // short and contains no URL or credential keyword. A null ticket, on the UI thread, skips
        // the ticket test.
        check(!closed && alive() && current() == scope && (workerTicket.get()?.let(gate::valid) ?: true)) {
            "Camera access ended. Reopen cameras in the current business and branch."
        }
    }

    /**
     * Every screen starts here, so leaving any view stops its video, sends a pending PTZ stop and
     * closes network clients before the new column is displayed.
     */
    private fun root(title: String, description: String = ""): LinearLayout {
        authorize()
        // The gate is reset before the old job is cancelled; run() only delivers results whose
        // ticket gate.finish still accepts.
        gate.reset()
        operation?.cancel(true)
        operation = null
        ui.clearDraft()
        player?.close()
        player = null
        dvripPlayer?.close()
        dvripPlayer = null
        stopMotion()
        // Cleared under the same lock client() uses, so a worker cannot install a client between
        // close and null.
        synchronized(networkLock) { onvif?.close(); onvif = null }
        discovery?.close()
        discovery = null
        // Only a held lock is released, since releasing an unheld multicast lock throws.
        multicast?.takeIf(MulticastLock::isHeld)?.release()
        multicast = null
        val column = ui.column()
        column.addView(ui.text(title, 22f, true))
        if (description.isNotBlank()) ui.notice(column, description)
        display(column)
        // FLAG_SECURE keeps camera frames and credentials out of screenshots and non-secure
        // displays; it is re-added on every screen.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        return column
    }

    /**
     * Dialogs are skipped once the screen is closed or the host is gone, where showing one could
     * fail on a finished activity.
     */
    private fun error(message: String) {
        if (!closed && alive()) {
            AlertDialog.Builder(activity).setTitle("Cameras").setMessage(message).setPositiveButton("OK", null).show()
        }
    }

    /**
     * Runs work on the pool and hands its value to done on the UI thread; failures in either
     * become an error dialog via safeError().
     */
    private fun <T> run(button: View? = null, work: () -> T, done: (T) -> Unit) {
        // A second tap while a job runs, or any tap after close, is ignored silently.
        if (gate.busy || closed) return
        try {
            // A failed UI-thread authorization closes the whole screen instead of showing a
            // dialog.
            authorize()
        } catch (_: Exception) {
            close(); return
        }
        // A null ticket from the gate aborts before the button is disabled, so the button stays
        // usable.
        val ticket = gate.begin() ?: return
        // The button is re-enabled only when the result is delivered; a dropped result leaves it
        // disabled until the screen is rebuilt.
        button?.isEnabled = false
        operation = executor.submit {
            workerTicket.set(ticket)
            // Authorizing again after work means a value produced after access ended is turned
            // into a failure rather than delivered.
            val result = runCatching { authorize(); work().also { authorize() } }
            // Pool threads are reused, so the ticket must be cleared or the next job on this
            // thread would inherit it.
            workerTicket.remove()
            handler.post {
                // Results for a closed screen, a dead host, or a ticket the gate no longer accepts
                // are dropped without a dialog.
                if (!closed && alive() && gate.finish(ticket)) {
                    operation = null
                    button?.isEnabled = true
                    try {
                        authorize()
                    } catch (_: Exception) {
                        close(); return@post
                    }
                    // Exceptions thrown by done are caught too, so a failing screen build shows a
                    // dialog instead of crashing the UI thread.
                    result.fold(
                        { value -> runCatching { done(value) }.onFailure { error(it.safeError()) } },
                        { error(it.safeError()) },
                    )
                }
            }
        }
    }

    private fun Throwable.safeError(): String {
        val text = message.orEmpty()
        return if (this is IllegalArgumentException || this is IllegalStateException) {
            if (text.length <= 250 && !Regex("""(?i)(rtsp|https?)://|password=|authorization:|username=""").containsMatchIn(text))
                text.ifBlank { "The camera could not complete this action." }
            else "The camera returned an unsupported or unsafe response. No credentials were forwarded."
        } else {
            "The camera could not complete this action. Check its address, permissions, network and supported protocol."
        }
    }

    /**
     * The device list loads asynchronously into the list column, which is added before the result
     * arrives, so cards appear between the Add/Find buttons and the guide/back buttons added
     * afterwards.
     */
    fun open() {
        val column = root(
            "Cameras & recorders",
            "Direct camera-LAN access. This branch's setup stays encrypted on this Android device and is excluded from business backups. " +
                "Use trusted Wi-Fi; HTTP/RTSP camera traffic is not encrypted.",
        )
        column.addView(ui.button("Add camera / DVR / NVR", true) { edit(null) })
        column.addView(ui.button("Find ONVIF devices on Wi-Fi") { discover() })
        val list = ui.column()
        column.addView(list)
        run(work = { repository.list(scope) }) { devices ->
            if (devices.isEmpty()) ui.notice(list, "No cameras saved for this branch. Add an ONVIF device or its exact RTSP channel address.")
            for (device in devices) {
                // The subtitle shows only the host parsed from the endpoint, so the full service
                // address stays off the list.
                val card = ui.card(list, device.name, "${NativeCameraRules.endpoint(device.endpoint).host} · ${device.streams.size} saved channels")
                card.addView(ui.button("Open channels") { channels(device) })
                card.addView(ui.button("Edit device") { edit(device) })
                card.addView(ui.button("Remove device") {
                    AlertDialog.Builder(activity)
                        .setTitle("Remove ${device.name}?")
                        .setMessage("Remove this branch's local camera setup and saved credentials. The camera and its recordings are not changed.")
                        .setNegativeButton("Keep", null)
                        .setPositiveButton("Remove") { _, _ -> run(work = { repository.delete(scope, device.id) }) { open() } }
                        .show()
                })
            }
        }
        column.addView(ui.button("Protocol & compatibility guide") { guide() })
        column.addView(ui.button("Back to workspace") { back() })
    }

    private fun guide() {
        val column = root("Camera compatibility")
        ui.notice(column, "ONVIF Media1/Media2 and manual RTSP work directly on the same LAN. Discovery never sends a password. Saving a device is not proof of a live channel: only a rendered frame is marked live.")
        ui.notice(column, "Hikvision, Dahua and Uniview RTSP channel templates are included. XMEye/iCSee-family devices can also use direct local DVRIP video with their actual camera account (normally port 34567). Models vary; this is not their cloud/P2P service. Jovision devices need a supported ONVIF/RTSP address; a vendor cloud UID alone is not enough.")
        ui.notice(column, "Media3 1.11.1 has H.264 and H.265 RTSP readers; playback depends on this Android decoder and the camera's packetization. Supported AAC/AC3 audio is device-dependent. Select an H.264 sub-stream for first setup. ONVIF archive timing enables a UTC interval selector and confirmed Profile G clock-range requests. Saving an address does not prove compatibility, vendor-only cloud support or AI detection.")
        ui.notice(column, "The direct DVRIP decoder accepts H.264/H.265 only when this Android device has a compatible decoder. DVRIP audio, proprietary PTZ and proprietary archive control are not enabled; ONVIF controls can be used separately when the device advertises them.")
        ui.notice(column, "PTZ uses short device-timeout pulses followed by Stop. Recorded video appears only if ONVIF recording and replay services are advertised. Some recorder archives require their vendor player; no recording is downloaded or fabricated here.")
        ui.notice(column, "Keep camera credentials separate from shop login credentials. HTTPS uses normal certificate verification or the exact SHA-256 public-key fingerprint you obtained directly from the device. No trust-all certificates or HTTP Basic password fallback.")
        column.addView(ui.button("Back to cameras") { open() })
    }

    /**
     * endpoint prefills the address when arriving from a discovery result; an existing device's
     * endpoint wins over it.
     */
    private fun edit(existing: NativeCameraDevice?, endpoint: String = "") {
        val column = root(if (existing == null) "Add camera / recorder" else "Edit camera / recorder")
        val name = ui.input(column, "Device name", existing?.name.orEmpty())
        val address = ui.input(column, "ONVIF service address", existing?.endpoint ?: endpoint.ifBlank { "http://192.168.1.100/onvif/device_service" })
        ui.notice(column, "Use the private IPv4 address on your own network. For manual RTSP-only devices this address identifies the device; ONVIF discovery is optional.")
        // isSaveEnabled false keeps the username out of the view's saved instance state; autofill
        // is excluded for the field and its children.
        val user = ui.input(column, "Camera / ONVIF username", existing?.username.orEmpty())
            .apply { isSaveEnabled = false; importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS }
        // The stored password is never prefilled; leaving the field blank on edit reuses the
        // existing password.
        val password = ui.input(column, if (existing == null) "Camera / ONVIF password" else "New camera password (blank keeps existing)", type = "password")
            .apply { importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS }
        val pin = ui.input(column, "HTTPS public-key SHA-256 fingerprint (optional)", existing?.pin.orEmpty())
        val accept = CheckBox(activity).apply {
            text = "This is my trusted camera LAN. I understand HTTP/RTSP video is not encrypted."
            isChecked = existing?.clearLanAccepted == true
        }
        column.addView(accept)
        column.addView(ui.button("Save device", true) {
            try {
                // Editing keeps the device id; validated() may throw, and that exception is shown
                // through safeError() in the catch below.
                val device = NativeCameraDevice(
                    id = existing?.id ?: UUID.randomUUID().toString(),
                    name = name.text.toString().trim(),
                    endpoint = address.text.toString().trim(),
                    username = NativeCameraRules.credential(user.text.toString()),
                    password = NativeCameraRules.credential(password.text.toString().ifBlank { existing?.password.orEmpty() }),
                    pin = pin.text.toString().trim(),
                    clearLanAccepted = accept.isChecked,
                    streams = existing?.streams.orEmpty(),
                ).validated()
                // On success the typed password is cleared before moving on to the device's
                // channel screen.
                run(work = { repository.save(scope, device) }) {
                    password.text.clear()
                    ui.clearDraft()
                    channels(device)
                }
            } catch (throwable: Throwable) {
                error(throwable.safeError())
            }
        })
        column.addView(ui.button("Cancel") { ui.navigate { open() } })
        ui.protectDraft(column)
    }

    /**
     * Discovery screen; every result button opens the add form prefilled with that device's
     * endpoint.
     */
    private fun discover() {
        val column = root(
            "Find cameras",
            "Discovery runs for five seconds on the current Wi-Fi. A recorder must have ONVIF enabled. A result still needs your approval and camera credentials.",
        )
        val status = ui.text("Searching on this network…")
        column.addView(status)
        // A multicast lock lets the Wi-Fi interface receive the multicast replies discovery relies
        // on; it is non-reference-counted, so one release frees it.
        multicast = activity.applicationContext.getSystemService(Context.WIFI_SERVICE)?.let { it as? WifiManager }
            ?.createMulticastLock("ivb-camera-discovery")
            ?.apply { setReferenceCounted(false); acquire() }
        val client = NativeOnvifDiscovery().also { discovery = it }
        // authorize is passed as a callback so discovery can re-check access while it is
        // searching.
        run(work = { client.discover { authorize() } }) { devices ->
            multicast?.takeIf(MulticastLock::isHeld)?.release(); multicast = null
            status.text = if (devices.isEmpty()) "No ONVIF devices found. Check Wi-Fi isolation, ONVIF settings or add an address manually."
            else "${devices.size} devices responded. No credentials were sent."
            for (device in devices) column.addView(ui.button(device.label) { edit(null, device.endpoint) })
        }
        column.addView(ui.button("Back to cameras") { open() })
    }

    /**
     * Replaces any previous client under the lock, so at most one ONVIF client is stored at a
     * time.
     */
    private fun client(device: NativeCameraDevice): NativeOnvifClient = synchronized(networkLock) {
        authorize()
        onvif?.close()
        // The callback given to the client re-authorizes and requires the device to still be saved
        // in this scope.
        NativeOnvifClient(device, {
            authorize()
            repository.requireSaved(scope, device)
        }).also { onvif = it }
    }

    /**
     * Lists the device's saved streams as name/address pairs; each action works on the list as it
     * was when this screen was built.
     */
    private fun channels(device: NativeCameraDevice) {
        val column = root(device.name, "Choose a saved manual channel or ask the device for its ONVIF profiles. No channel is considered live until a video frame arrives.")
        column.addView(ui.button("Load ONVIF channels", true) { profiles(device) })
        column.addView(ui.button("Add RTSP / XMEye channel") { manual(device) })
        for ((index, stream) in device.streams.withIndex()) {
            val card = ui.card(column, stream.first)
            card.addView(ui.button("View channel") { play(device, stream.second) })
            card.addView(ui.button("Edit channel") { manual(device, index) })
            card.addView(ui.button("Remove channel") {
                // Removal is by position, so of two entries with the same name only the tapped one
                // is dropped.
                val updated = device.copy(streams = device.streams.filterIndexed { position, _ -> position != index })
                // The original device must still be saved before the shortened copy overwrites it.
                run(work = {
                    repository.requireSaved(scope, device)
                    repository.save(scope, updated)
                }) { channels(updated) }
            })
        }
        column.addView(ui.button("Recordings on device") { recordings(device) })
        column.addView(ui.button("Back to cameras") { open() })
    }

    /**
     * A non-null index edits that stream in place; null appends a new one.
     */
    private fun manual(device: NativeCameraDevice, index: Int? = null) {
        val existing = index?.let { device.streams[it] }
        val column = root(if (existing == null) "Add video channel" else "Edit video channel")
        // New channels default to the next number, e.g. two saved streams give "Channel 3".
        val label = ui.input(column, "Channel name", existing?.first ?: "Channel ${device.streams.size + 1}")
        val templates = listOf("Generic / exact RTSP address", "Hikvision", "Dahua", "Uniview", "XMEye / iCSee (DVRIP)")
        val template = ui.select(column, "Address template", templates)
        val channel = ui.input(column, "Recorder channel (1–256)", "1", "number")
        val port = ui.input(column, "Video port (RTSP 554 / DVRIP 34567)", "554", "number")
        template.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, selected: Int, id: Long) {
                // Position 4 is the DVRIP template, so it switches the port to 34567; positions 1
                // to 3 set 554; position 0, the exact-address option, leaves the port as typed.
                if (selected > 0) port.setText(if (selected == 4) "34567" else "554")
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        val substream = CheckBox(activity).apply { text = "Use sub-stream (recommended for mobile)"; isChecked = true }
        column.addView(substream)
        val address = ui.input(column, "Channel address (without username or password)", existing?.second.orEmpty())
        // Non-numeric channel or port makes toInt() throw, which lands in the catch and shows the
        // fixed hint.
        column.addView(ui.button("Fill selected template") {
            try {
                val host = NativeCameraRules.endpoint(device.endpoint).host
                address.setText(
                    NativeCameraRules.manual(
                        host,
                        channel.text.toString().toInt(),
                        templates[template.selectedItemPosition],
                        port.text.toString().toInt(),
                        substream.isChecked,
                    ),
                )
            } catch (_: Throwable) {
                error("Choose a supported template and a valid channel/port, or enter the exact RTSP address.")
            }
        })
        ui.notice(column, "Use this device's camera credentials saved in its settings. Cloud IDs and camera-app login links are not RTSP streams.")
        column.addView(ui.button("Save channel", true) {
            try {
                val host = NativeCameraRules.endpoint(device.endpoint).host
                // The typed address is checked against the device's own host before it can be
                // stored.
                val endpoint = NativeCameraRules.channel(address.text.toString().trim(), host).toString()
                val streams = device.streams.toMutableList()
                val update = label.text.toString().trim() to endpoint
                // Appends for a new channel or replaces the entry at index, so the list order is
                // kept.
                if (index == null) streams += update else streams[index] = update
                val updated = device.copy(streams = streams).validated()
                run(work = {
                    repository.requireSaved(scope, device)
                    repository.save(scope, updated)
                }) { ui.clearDraft(); channels(updated) }
            } catch (throwable: Throwable) {
                error(throwable.safeError())
            }
        })
        column.addView(ui.button("Cancel") { ui.navigate { channels(device) } })
        ui.protectDraft(column)
    }

    /**
     * Services and profiles are fetched in one job; each View button then asks a fresh client for
     * that profile's stream address.
     */
    private fun profiles(device: NativeCameraDevice) {
        val column = root("${device.name} · ONVIF channels")
        val status = ui.text("Reading advertised services and media profiles…")
        column.addView(status)
        run(work = {
            val client = client(device)
            val services = client.services()
            services to client.profiles(services)
        }) { (services, profiles) ->
            status.text = "${profiles.size} profiles · addresses are checked against this recorder before connecting"
            for (profile in profiles) {
                ui.card(column, profile.name, if (profile.media2) "ONVIF Media2" else "ONVIF Media1")
                    .addView(ui.button("View stream", true) {
                        run(work = { client(device).stream(services, profile) }) { play(device, it, services, profile) }
                    })
            }
        }
        column.addView(ui.button("Back to device") { channels(device) })
    }

    /**
     * Recordings open a time selector when a search service is advertised, otherwise the
     * advertised replay stream directly.
     */
    private fun recordings(device: NativeCameraDevice) {
        val column = root(
            "${device.name} · recordings",
            "Only device-advertised ONVIF recording/replay is queried. This does not add recording to a camera or replace its vendor archive player.",
        )
        val status = ui.text("Reading recording services…")
        column.addView(status)
        run(work = {
            val client = client(device)
            val services = client.services()
            services to client.recordings(services)
        }) { (services, records) ->
            status.text = if (records.isEmpty()) "The device reported no recording entries." else "${records.size} recording entries. Playback depends on its RTSP replay support."
            for (record in records) {
                val card = ui.card(column, record.name, record.source)
                if (services.search != null) {
                    card.addView(ui.button("Choose recorded date / time", true) {
                        run(work = { client(device).recordingWindow(services, record) }) { window ->
                            replaySelection(device, services, record, window)
                        }
                    })
                } else {
                    card.addView(ui.button("Open advertised recorded stream") {
                        run(work = { client(device).replay(services, record) }) { play(device, it, replay = true) }
                    })
                }
            }
        }
        column.addView(ui.button("Back to device") { channels(device) })
    }

    /**
     * Lets the user choose a UTC interval inside the recorder's advertised archive window before
     * replay.
     */
    private fun replaySelection(
        device: NativeCameraDevice,
        services: NativeCameraServices,
        record: NativeCameraRecording,
        window: Pair<Instant, Instant>,
    ) {
        val column = root(
            "Recorded interval · ${record.name}",
            "Recorder archive: ${window.first} to ${window.second}. Times below are UTC. Choose at most 24 hours; the recording remains on the recorder.",
        )
        // The gate generation is captured so picker dialogs opened here ignore their result once
        // another screen replaces this one.
        val ticket = gate.generation
        // Defaults to the last five minutes: window 10:00–12:00 gives 11:55–12:00; a two-minute
        // window 10:00–10:02 clamps start to 10:00.
        var start = maxOf(window.first, window.second.minusSeconds(300))
        var end = window.second
        val startButton = ui.button("Start: $start") {}
        val endButton = ui.button("End: $end") {}
        startButton.setOnClickListener { pick(ticket, start) { start = it; startButton.text = "Start: $start" } }
        endButton.setOnClickListener { pick(ticket, end) { end = it; endButton.text = "End: $end" } }
        column.addView(startButton)
        column.addView(endButton)
        column.addView(ui.button("Play selected recording", true) {
            try {
                // Only the window bounds are checked here; any exception from this check or from
                // building the range is shown through safeError().
                require(!start.isBefore(window.first) && !end.isAfter(window.second)) {
                    "Choose times inside the recorder's advertised archive."
                }
                val range = NativeCameraReplayRange(start, end)
                run(work = { client(device).replay(services, record) }) { stream ->
                    play(device, stream, replay = true, range = range)
                }
            } catch (throwable: Throwable) {
                error(throwable.safeError())
            }
        })
        column.addView(ui.button("Back to recordings") { recordings(device) })
    }

    /**
     * Date then time picker, both in UTC; each callback re-checks the captured ticket before
     * touching state.
     */
    private fun pick(ticket: Long, initial: Instant, onPicked: (Instant) -> Unit) {
        // DatePickerDialog months are 0-based, so monthValue 3 goes in as 2 and the callback's 2
        // is turned back into 3.
        val date = initial.atZone(ZoneOffset.UTC)
        DatePickerDialog(activity, { _, year, month, day ->
            if (closed || !alive() || !gate.valid(ticket)) return@DatePickerDialog
            TimePickerDialog(activity, { _, hour, minute ->
                if (closed || !alive() || !gate.valid(ticket)) return@TimePickerDialog
                try {
                    authorize()
                    onPicked(LocalDateTime.of(year, month + 1, day, hour, minute).toInstant(ZoneOffset.UTC))
                } catch (throwable: Throwable) {
                    error(throwable.safeError())
                }
            }, date.hour, date.minute, true).show()
        }, date.year, date.monthValue - 1, date.dayOfMonth).show()
    }

    /**
     * Chooses the DVRIP path by the validated stream scheme; every other scheme goes to the RTSP
     * player.
     */
    private fun play(
        device: NativeCameraDevice,
        stream: String,
        services: NativeCameraServices? = null,
        profile: NativeCameraProfile? = null,
        replay: Boolean = false,
        range: NativeCameraReplayRange? = null,
    ) {
        val column = root("${device.name}${if (replay) " · recorded video" else " · live view"}")
        val status = ui.text("Connecting — waiting for a real video frame", 16f, true)
        column.addView(status)
        if (NativeCameraRules.channel(stream, NativeCameraRules.endpoint(device.endpoint).host).scheme == "dvrip") {
            val video = SurfaceView(activity)
            // -1 is MATCH_PARENT, so the video fills the width at a fixed 260 dp height.
            video.layoutParams = LinearLayout.LayoutParams(-1, ui.dp(260))
            video.contentDescription = "Local DVRIP camera video"
            column.addView(video)
            // The player's access callback re-authorizes and requires the device to still be
            // saved; status text updates come from the player.
            val dvrip = NativeDvripPlayer(video, {
                authorize()
                repository.requireSaved(scope, device)
            }, { status.text = it })
            // A start failure closes the player and shows the filtered message in the status line
            // instead of a dialog.
            runCatching { dvrip.start(device, stream) }.onFailure {
                dvrip.close()
                status.text = it.safeError()
            }
            dvripPlayer = dvrip
            ui.notice(column, "Direct local XMEye/iCSee-family DVRIP video. H.264/H.265 depends on this Android decoder; no audio, cloud/P2P or vendor-only controls are implied.")
            column.addView(ui.button("Stop video / back to channels") { channels(device) })
            return
        }
        val video = PlayerView(activity)
        video.useController = true
        video.layoutParams = LinearLayout.LayoutParams(-1, ui.dp(260))
        video.contentDescription = if (replay) "Recorded camera video" else "Live camera video"
        column.addView(video)
        if (replay) {
            ui.notice(
                column,
                if (range != null) {
                    "ONVIF recorded interval: ${range.start} to ${range.end}. Seeking stays within this interval. Only actual decoded frames are shown."
                } else {
                    "The recorder did not advertise archive timing. This uses its replay URI without a clock-range selection; vendor-specific archives may need their own player."
                },
            )
        }
        // Same access and status callbacks as the DVRIP path; range limits recorded playback to
        // the selected interval.
        val nextPlayer = NativeCameraPlayer(activity, video, {
            authorize()
            repository.requireSaved(scope, device)
        }, { status.text = it })
        runCatching { nextPlayer.start(device, stream, replay, range) }.onFailure {
            nextPlayer.close()
            status.text = it.safeError()
        }
        player = nextPlayer
        // PTZ controls appear only when the device advertises a PTZ service and the selected
        // profile reports PTZ.
        if (services?.ptz != null && profile?.ptz == true) {
            ui.notice(column, "PTZ: each tap requests a short movement (0.4 seconds), then Stop. Stop is also sent when leaving this view.")
            val movement = ui.column()
            column.addView(movement)
            column.addView(ui.button("Load supported PTZ controls") {
                run(work = { client(device).ptzAxes(services, profile) }) { axes ->
                    movement.removeAllViews()
                    if (axes.panTiltSpace == null && axes.zoomSpace == null) {
                        ui.notice(movement, "This profile does not advertise supported continuous PTZ velocities.")
                    }
                    // Fixed velocities of ±0.3 on each axis; the third value is zoom.
                    listOf(
                        "Left" to Triple(-0.3, 0.0, 0.0),
                        "Right" to Triple(0.3, 0.0, 0.0),
                        "Up" to Triple(0.0, 0.3, 0.0),
                        "Down" to Triple(0.0, -0.3, 0.0),
                        "Zoom in" to Triple(0.0, 0.0, 0.3),
                        "Zoom out" to Triple(0.0, 0.0, -0.3),
                    ).filter { (_, value) ->
                        if (value.third == 0.0) axes.panTiltSpace != null else axes.zoomSpace != null
                    }.forEach { (label, value) ->
                        movement.addView(ui.button(label) {
                            // The stop is stored before the move starts, so leaving the view
                            // mid-move still sends it; it uses a separate client with an empty
                            // check so it can run after this screen closes.
                            stopAction = { NativeOnvifClient(device, {}).use { it.stop(services, profile, value.third == 0.0, value.third != 0.0) } }
                            run(work = {
                                try {
                                    client(device).move(services, profile, value.first, value.second, value.third)
                                    // The move runs for about 350 ms; finally sends the stop even
                                    // if the move fails or the sleep is interrupted by
                                    // cancellation.
                                    Thread.sleep(350)
                                } finally {
                                    // The flags stop pan/tilt for directional moves and zoom for
                                    // zoom moves.
                                    NativeOnvifClient(device, {}).use { it.stop(services, profile, value.third == 0.0, value.third != 0.0) }
                                }
                            }) { stopAction = null }
                        })
                    }
                }
            })
            column.addView(ui.button("Stop movement", true) { stopMotion() })
        }
        column.addView(ui.button("Stop video / back to channels") { channels(device) })
    }

    /**
     * Clears stopAction before dispatching, so the stop runs at most once; errors from it are
     * swallowed.
     */
    private fun stopMotion() {
        stopAction?.let {
            stopAction = null
            // Skipped after shutdown; close() calls this before shutdown, and shutdown still lets
            // the queued stop run.
            if (!executor.isShutdown) executor.execute { runCatching { it() } }
        }
    }

    /**
     * Order matters: the gate reset and removal of pending handler posts keep late results from
     * touching views, and stopMotion() precedes executor shutdown so the stop task is accepted.
     */
    override fun close() {
        if (closed) return
        closed = true
        gate.reset()
        operation?.cancel(true)
        operation = null
        handler.removeCallbacksAndMessages(null)
        player?.close()
        player = null
        dvripPlayer?.close()
        dvripPlayer = null
        stopMotion()
        synchronized(networkLock) { onvif?.close(); onvif = null }
        discovery?.close()
        discovery = null
        multicast?.takeIf(MulticastLock::isHeld)?.release(); multicast = null
        executor.shutdown()
        ui.clearDraft()
    }
}
