/*
 * Builds the devices-and-printing settings panel and drives receipt-printer connection and
 * printing through NativePrinter, running every connect and print on the supplied executor and
 * posting results back to the UI thread. A generation counter, bumped on each render and on close,
 * is captured as a mark by every asynchronous step; results, dialog choices and permission answers
 * whose mark no longer matches are dropped. A single busy flag lets only one connect or print run
 * at a time and disables every button not allowed during an operation. Bluetooth permission
 * answers arrive through onRequestPermissionsResult, and USB permission uses a temporary broadcast
 * receiver and PendingIntent that clearUsbPermission tears down. close ends all pending work and
 * releases the printer.
 */
package com.welriro.nativeapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns one NativePrinter session for the activity; onMessage receives each short outcome text in
 * addition to the status line shown on the panel.
 */
internal class NativeDeviceScreen(
    private val activity: Activity,
    private val ui: NativeUi,
    private val executor: ExecutorService,
    private val onMessage: (String) -> Unit,
) : Closeable {
    private val app: Context = activity.applicationContext
    private val printer = NativePrinter(app)
    /**
     * Work captures this value as its mark and compares it later, so a connection started at
     * generation 3 is ignored once render or close has moved it to 4.
     */
    private val generation = AtomicLong(0)
    /**
     * True from the moment runConnection or printReceipt claims it with compareAndSet until the
     * worker finishes; it is cleared on the worker thread before the UI callback is posted.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Holds the last network host and port, which are written only after connectNetwork returns
     * without throwing.
     */
    private val preferences = app.getSharedPreferences("native_printer_ui", Context.MODE_PRIVATE)
    private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private val usbAction = app.packageName + ".NATIVE_USB_PRINTER_PERMISSION"
    /**
     * Buttons of the current panel only, so updateStatus never toggles views from a previous
     * render.
     */
    private val buttons = mutableListOf<Button>()
    private var settingsHost: android.widget.LinearLayout? = null
    private var status: TextView? = null
    /**
     * Second line of the status text; it survives re-renders so a rebuilt panel still shows the
     * latest outcome.
     */
    private var lastOutcome = "Choose a printer when you need receipts. Nothing prints automatically."
    private var usbReceiver: BroadcastReceiver? = null
    private var usbPermissionIntent: PendingIntent? = null
    private var selectedUsb: UsbDevice? = null
    /**
     * Generation at which the Bluetooth permission prompt was opened, or null when no prompt is
     * pending, so an unexpected or stale answer is ignored.
     */
    private var bluetoothRequestGeneration: Long? = null
    /**
     * Set by close and never reset; it is read from callbacks posted to the UI thread.
     */
    @Volatile private var closed = false

    // A result only applies while the screen is open and has not been re-rendered since the mark was taken.
    private fun alive(mark: Long) = !closed && !activity.isFinishing && !activity.isDestroyed &&
        generation.get() == mark

    /**
     * Dialog choices and permission answers also require the panel to still be attached, so they
     * never act on a panel that is no longer shown.
     */
    private fun visible(mark: Long) = alive(mark) && settingsHost?.isAttachedToWindow == true

    /**
     * Each render starts a new generation, which invalidates marks held by open dialogs, pending
     * permission requests and in-flight work, and drops any pending USB permission request before
     * the buttons are re-created.
     */
    fun render(host: android.widget.LinearLayout) {
        if (closed) return
        generation.incrementAndGet()
        settingsHost = host
        buttons.clear()
        clearUsbPermission()
        host.addView(ui.heading("Devices & printing"))
        host.addView(ui.text("Connect your receipt printer to this Android device.", 16f, color = ui.muted))

        val printerCard = ui.card(host, "Receipt printer")
        // The view is kept in status so updateStatus can refresh the text without rebuilding the
        // panel.
        ui.text(connectionLabel() + "\n" + lastOutcome, 16f, bold = true).also {
            printerCard.addView(it)
            status = it
        }
        addButton(printerCard, "Choose paired Bluetooth printer") { chooseBluetooth() }
        addButton(printerCard, "Choose USB printer") { chooseUsb() }
        addButton(
            printerCard,
            "Connect network printer",
        ) { networkDialog() }
        // Disconnect stays enabled while a job runs; it asks the printer to cancel but does not
        // clear busy, which the worker clears when its job returns.
        addButton(printerCard, "Disconnect printer", allowDuringOperation = true) {
            clearUsbPermission()
            // Clearing the pending mark makes a Bluetooth permission answer that arrives later do
            // nothing.
            bluetoothRequestGeneration = null
            printer.cancel()
            lastOutcome = "Printer disconnected. No receipt was retried."
            updateStatus()
            onMessage(lastOutcome)
        }
        ui.notice(
            host,
            "ESC/POS printers can use Bluetooth Classic, USB printer-class devices or a private network. For USB, use an OTG adapter. Pair Bluetooth printers in Android settings first. Proprietary YHK / Rabbit / WalkPrint receipt encoding is not included in this preview.",
        )
        ui.notice(
            host,
            "Sending receipt bytes does not prove that paper printed. After sending, confirm the paper output before attempting a reprint.",
        )
        val scannerCard = ui.card(
            host,
            "Barcode scanners",
            "Use Scan barcode with camera in the native till or product form. Scanning runs on this device. USB or Bluetooth scanners configured as a keyboard can also enter a barcode in the till. Specialist printer drivers are not included in this preview.",
        )
        scannerCard.addView(
            ui.text("Printer connections are never enabled automatically when you reopen the app.", 14f, color = ui.muted),
        )
    }

    private fun connectionLabel(): String = printer.connection()?.let {
        "${it.name}\n${it.transport} · ${it.receiptProfile}"
    } ?: "No printer connected"

    private fun updateStatus() {
        status?.text = connectionLabel() + "\n" + lastOutcome
        // The tag holds the allowDuringOperation flag set in addButton, so while busy only buttons
        // tagged true stay enabled.
        buttons.forEach { it.isEnabled = !busy.get() || it.tag == true }
    }

    private fun addButton(
        host: android.widget.LinearLayout,
        title: String,
        allowDuringOperation: Boolean = false,
        action: () -> Unit,
    ) {
        val button = ui.button(title, action = action)
        button.tag = allowDuringOperation
        button.isEnabled = !busy.get() || allowDuringOperation
        buttons.add(button)
        host.addView(button)
    }

    private fun message(text: String) {
        lastOutcome = text
        updateStatus()
        onMessage(text)
    }

    /**
     * Shows the label at once and runs work on the executor; a second request while busy is
     * refused with a message and leaves the status line unchanged.
     */
    private fun runConnection(label: String, work: () -> PrinterConnection) {
        if (!busy.compareAndSet(false, true)) {
            onMessage("Wait for the current printer operation.")
            return
        }
        val mark = generation.get()
        lastOutcome = label
        updateStatus()
        try {
            executor.execute {
                val result = runCatching(work)
                // Clearing busy before posting means the UI callback's updateStatus already sees
                // the buttons as free.
                busy.set(false)
                activity.runOnUiThread {
                    // Results for a closed or re-rendered screen are dropped without a message;
                    // a re-rendered screen still re-enables its buttons.
                    if (!alive(mark)) { if (!closed) updateStatus(); return@runOnUiThread }
                    result.fold(
                        onSuccess = {
                            message(
                                "Connected to ${it.name}. Select Print receipt from a completed sale when needed.",
                            )
                        },
                        onFailure = { message(it.message ?: "Printer connection failed. Nothing was printed.") },
                    )
                }
            }
        } catch (_: RuntimeException) {
            // The executor can refuse the task with a RuntimeException; busy is reset so later
            // attempts are not blocked forever.
            busy.set(false)
            if (alive(mark)) message("The app is closing. Printer connection was cancelled.")
        }
    }

    /**
     * Returns silently while busy or closed. On Android 12 and later without BLUETOOTH_CONNECT it
     * records the generation and asks for the permission, and a granted answer calls this method
     * again to continue to the picker.
     */
    private fun chooseBluetooth() {
        if (busy.get() || closed) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            bluetoothRequestGeneration = generation.get()
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                BLUETOOTH_PERMISSION_REQUEST,
            )
            return
        }
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null) {
            message("This Android device has no Bluetooth adapter.")
            return
        }
        if (!adapter.isEnabled) {
            message("Turn Bluetooth on in Android settings, then choose the printer again.")
            return
        }
        val devices = try {
            // Paired devices are sorted by name, falling back to the address when a device reports
            // no name.
            adapter.bondedDevices.sortedBy { it.name ?: it.address }
        } catch (_: SecurityException) {
            message("Nearby devices permission is required.")
            return
        }
        if (devices.isEmpty()) {
            message("Pair a printer in Android Bluetooth settings first.")
            return
        }
        val mark = generation.get()
        AlertDialog.Builder(activity)
            .setTitle("Choose paired receipt printer")
            .setItems(
                devices.map { "${it.name ?: "Paired device"} · ${it.address}" }.toTypedArray(),
            ) { _, index ->
                if (!visible(mark)) return@setItems
                val device = devices[index]
                // Names of these printer families are refused before any connection is tried.
                // Matching ignores case, a missing name is treated as empty and never matches, and
                // the word boundaries make "M200" match while "XM2000" does not.
                if (Regex("""YHK|PRINT-M200|\bM200\b|WALKPRINT|RABBIT\s*PRINT""", RegexOption.IGNORE_CASE)
                        .containsMatchIn(device.name.orEmpty())
                ) {
                    message(
                        "This printer needs its own native receipt encoder. This preview supports standard ESC/POS receipts; no print job was sent.",
                    )
                    return@setItems
                }
                runConnection("Connecting to Bluetooth printer…") { printer.connectBluetooth(device) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Returns false for other request codes so the caller can handle them, and true whenever the
     * code is this screen's, even when a stale answer is ignored.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != BLUETOOTH_PERMISSION_REQUEST) return false
        val mark = bluetoothRequestGeneration
        bluetoothRequestGeneration = null
        if (mark == null || !visible(mark)) return true
        // The permission is looked up by position rather than assumed at index 0; empty arrays
        // from a dismissed prompt count as a refusal.
        val index = permissions.indexOf(Manifest.permission.BLUETOOTH_CONNECT)
        val granted = index >= 0 && grantResults.getOrNull(index) ==
            PackageManager.PERMISSION_GRANTED
        // After a grant, chooseBluetooth now passes its permission check and opens the picker.
        if (granted) chooseBluetooth() else message(
            "Bluetooth permission was not granted. You can allow Nearby devices in Android settings and try again.",
        )
        return true
    }

    /**
     * Returns silently while busy or closed; the picker labels show vendor and product ids as
     * decimal numbers, such as 1208:514.
     */
    private fun chooseUsb() {
        if (busy.get() || closed) return
        val devices = printer.usbPrinters()
        if (devices.isEmpty()) {
            message("Connect a powered USB printer using an OTG adapter. No printer-class device is available.")
            return
        }
        val mark = generation.get()
        AlertDialog.Builder(activity)
            .setTitle("Choose USB receipt printer")
            .setItems(
                devices.map {
                    "${it.productName ?: "USB printer"} · ${it.vendorId}:${it.productId}"
                }.toTypedArray(),
            ) { _, index ->
                if (visible(mark)) requestUsb(devices[index], mark)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Connects at once when permission is already held. Otherwise only one request is kept:
     * clearUsbPermission removes any earlier receiver and intent before a new receiver is
     * registered and UsbManager is asked to prompt.
     */
    private fun requestUsb(device: UsbDevice, mark: Long) {
        if (printer.hasUsbPermission(device)) {
            runConnection("Connecting to USB printer…") { printer.connectUsb(device) }
            return
        }
        clearUsbPermission()
        selectedUsb = device
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action != usbAction) return
                @Suppress("DEPRECATION")
                val returnedDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                }
                // A broadcast naming a different device than the one chosen is treated like a
                // refusal.
                val sameDevice = returnedDevice?.deviceName == selectedUsb?.deviceName
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                // Cleanup runs before the visibility check so the receiver is always unregistered,
                // and after sameDevice is read because it sets selectedUsb to null.
                clearUsbPermission()
                if (!visible(mark)) return
                if (sameDevice && granted &&
                    returnedDevice != null &&
                    usbManager.hasPermission(returnedDevice)
                ) {
                    runConnection("Connecting to USB printer…") {
                        printer.connectUsb(returnedDevice)
                    }
                } else {
                    message("USB printer permission was not granted. No printer was connected.")
                }
            }
        }
        usbReceiver = receiver
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older levels are
        // registered without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, IntentFilter(usbAction), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(receiver, IntentFilter(usbAction))
        }
        // UsbManager fills in the device and grant extras, so the intent has to stay mutable.
        val mutability = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // The request code comes from this instance's identity hash, the intent is limited to this
        // package, and FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
        val permission = PendingIntent.getBroadcast(
            app,
            System.identityHashCode(this),
            Intent(usbAction).setPackage(app.packageName),
            mutability,
        )
        usbPermissionIntent = permission
        // If the request throws, the receiver and intent are released at once so nothing stays
        // registered.
        try {
            usbManager.requestPermission(device, permission)
            lastOutcome = "Approve the selected USB printer in Android's prompt."
            updateStatus()
        } catch (_: RuntimeException) {
            clearUsbPermission()
            message("Android could not request USB permission. Reconnect the printer and try again.")
        }
    }

    /**
     * Can be called any number of times; runCatching absorbs the error when the receiver is no
     * longer registered, and the cancelled intent means a late answer from an old prompt has
     * nothing to reach.
     */
    private fun clearUsbPermission() {
        usbReceiver?.let {
            runCatching { app.unregisterReceiver(it) }
        }
        usbReceiver = null
        usbPermissionIntent?.cancel()
        usbPermissionIntent = null
        selectedUsb = null
    }

    /**
     * Returns silently while busy or closed; the fields are prefilled with the saved host, empty
     * by default, and the saved port, 9100 by default.
     */
    private fun networkDialog() {
        if (busy.get() || closed) return
        val content = ui.column(20)
        val host = ui.input(content, "Printer IPv4 address", preferences.getString("network_host", "").orEmpty())
        val port = ui.input(content, "Port", preferences.getInt("network_port", 9100).toString(), "number")
        content.addView(
            ui.text(
                "Use the printer's local IP address. The default ESC/POS port is 9100.",
                14f,
                color = ui.muted,
            ),
        )
        ui.notice(
            content,
            "Receipts are sent without encryption to this printer. Use a printer you control on your secured shop network. The selected printer receives the business, transaction and operator details shown on the receipt.",
        )
        val mark = generation.get()
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Network receipt printer")
            .setView(ui.scroll(content))
            .setPositiveButton("Connect", null)
            .setNegativeButton("Cancel", null)
            .create()
        // The Connect listener is replaced after the dialog is shown so that invalid input keeps
        // the dialog open instead of it closing.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val hostValue = host.text.toString().trim()
                val portValue = port.text.toString().toIntOrNull()
                // NativeLanTransport.privateHost decides which hosts are allowed; a refused host
                // only marks the field with an error.
                if (!NativeLanTransport.privateHost(hostValue)) {
                    host.error = "Use a private IPv4 address, for example 192.168.1.20"
                    return@setOnClickListener
                }
                // Empty or non-numeric text gives null, and a value such as 70000 falls outside
                // 1..65535, so both keep the dialog open.
                if (portValue == null || portValue !in 1..65535) {
                    port.error = "Enter a port from 1 to 65535"
                    return@setOnClickListener
                }
                dialog.dismiss()
                // The preferences are saved inside the worker only after connectNetwork returns,
                // so a failed attempt keeps the previously saved address.
                if (visible(mark)) runConnection("Connecting to network printer…") {
                    val connection = printer.connectNetwork(hostValue, portValue)
                    preferences.edit().putString("network_host", hostValue).putInt("network_port", portValue).apply()
                    connection
                }
            }
        }
        dialog.show()
    }

    /**
     * Prints a copy of the bytes, so later changes to the caller's array do not affect the job.
     * Any exception from print becomes PARTIAL_OR_UNCERTAIN with 0 of receipt.size bytes recorded,
     * and the outcome state decides which follow-up dialog appears.
     */
    fun printReceipt(bytes: ByteArray) {
        if (closed) return
        if (!busy.compareAndSet(false, true)) {
            onMessage("Wait for the current printer operation.")
            return
        }
        val mark = generation.get()
        val receipt = bytes.copyOf()
        lastOutcome = "Sending receipt…"
        updateStatus()
        try {
            executor.execute {
                val outcome = runCatching { printer.print(receipt) }.getOrElse {
                    PrintOutcome(
                        PrintState.PARTIAL_OR_UNCERTAIN,
                        0,
                        receipt.size,
                        "Printer operation was interrupted. Inspect the paper before reprinting.",
                    )
                }
                // The copy is zeroed once printing has finished or failed, before busy is
                // released.
                receipt.fill(0)
                busy.set(false)
                activity.runOnUiThread {
                    if (!alive(mark)) { if (!closed) updateStatus(); return@runOnUiThread }
                    lastOutcome = outcome.message
                    updateStatus()
                    // A sent but unconfirmed receipt asks the operator to check the paper, an
                    // interrupted transfer warns before any reprint, and every other state only
                    // reports its message.
                    when (outcome.state) {
                        PrintState.SENT_UNCONFIRMED -> AlertDialog.Builder(activity)
                            .setTitle("Check the receipt")
                            .setMessage(
                                "Did the complete receipt print on paper? ${outcome.bytesWritten} bytes reached the printer transport.",
                            )
                            .setPositiveButton("Yes, paper received") { _, _ ->
                                if (alive(mark)) message("Paper output confirmed by the operator.")
                            }
                            .setNegativeButton("No / unsure") { _, _ ->
                                if (alive(mark)) message(
                                    "Check printer power, paper and connection. Your sale remains saved; reprint only after inspecting the output.",
                                )
                            }
                            .show()
                        PrintState.PARTIAL_OR_UNCERTAIN -> AlertDialog.Builder(activity)
                            .setTitle("Check printer before reprinting")
                            .setMessage(
                                "The transfer was interrupted. Some or all of the receipt may have printed. Check the paper first; the app has not retried or repeated the sale.",
                            )
                            .setPositiveButton("Understood", null)
                            .show()
                        else -> onMessage(outcome.message)
                    }
                }
            }
        } catch (_: RuntimeException) {
            // When the executor refuses the job, the copy is zeroed and busy released just as on
            // the normal path.
            receipt.fill(0)
            busy.set(false)
            if (alive(mark)) message("The app is closing. No receipt was submitted.")
        }
    }

    /**
     * Setting closed and bumping the generation first makes every queued result, open dialog and
     * permission answer drop out before the USB receiver is removed, the printer closed and the
     * views released.
     */
    override fun close() {
        closed = true
        generation.incrementAndGet()
        bluetoothRequestGeneration = null
        clearUsbPermission()
        printer.close()
        buttons.clear()
        status = null
        settingsHost = null
    }

    companion object {
        /**
         * The same code is passed to requestPermissions and checked in onRequestPermissionsResult
         * to recognise this screen's Bluetooth request.
         */
        const val BLUETOOTH_PERMISSION_REQUEST = 4271
    }
}
