/*
 * Drives the device page through Driver, using Robolectric's Bluetooth and USB shadows and a
 * StandInNetworkPrinter on loopback, and checks what the page shows after each connect, print and
 * disconnect. Helpers build a bonded Bluetooth device and a printer-class USB device, fill in the
 * network printer dialog and poll the screen, because connects and prints finish off the main
 * thread. Each test starts from a newly created business. Within a test, the page, the latest
 * dialog and the printer connection carry from one step to the next, which is why later steps rely
 * on earlier ones.
 */
package com.welriro.nativeapp

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice

/** Receipt printers on the "Devices & printing" page: Robolectric's Bluetooth and USB shadows and a TCP printer on loopback. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private fun devicesPage() = Driver().apply {
        createBusiness()
        tap("Devices & printing")
    }

    /**
     * Polls check for up to 10 seconds, sleeping 10 ms and draining the main looper between tries,
     * so results posted from a worker thread get drawn. On timeout the failure message lists the
     * visible texts.
     */
    private fun Driver.until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(texts().toString(), System.currentTimeMillis() < end)
            Thread.sleep(10)
            idle()
        }
    }

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Opens a chooser dialog and picks its first row, which is the only device the test registers.
     */
    private fun Driver.choose(button: String) {
        tap(button)
        shadowOf(latest()).clickOnItem(0)
        idle()
    }

    /** Fills the network printer dialog and presses Connect; returns the address field. */
    private fun Driver.network(host: String, port: Int): EditText {
        // After a refused address the dialog stays up with its error, so a second call reuses the
        // showing dialog instead of tapping the button again.
        if (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true) tap("Connect network printer")
        // In view-tree order, the first EditText of the dialog is the address and the second is
        // the port.
        val fields = views(latest().window!!.decorView).filterIsInstance<EditText>()
        fields[0].setText(host)
        fields[1].setText(port.toString())
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return fields[0]
    }

    /**
     * Turns the adapter on and makes one named device the only bonded one, so the paired-printer
     * chooser has exactly that row.
     */
    private fun Driver.bondedPrinter(): BluetoothDevice {
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        return ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also {
            shadowOf(it).setName("Counter printer")
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(setOf(it))
        }
    }

    /**
     * Builds one configuration holding one printer-class interface with a single bulk endpoint of
     * 64-byte packets. The product name given to the builder is what the page shows once
     * connected.
     */
    private fun usbPrinter(): UsbDevice {
        val printer = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        printer.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, "default", 0x80, 50).apply { setInterfaces(arrayOf(printer)) }
        return UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 3605, 0, 0, 0, "Maker", "Receipt printer 80", "1.0",
            arrayOf(configuration), "SN1", false, false, false, false, false).build(IUsbSerialReader.Default())
    }

    @Test
    fun connectsBluetoothUsbAndNetworkPrintersThenDisconnects() {
        val app = devicesPage()
        val context = app.activity.application
        app.bondedPrinter()
        // Android asks for Nearby devices first; once allowed, the chooser lists the paired printer.
        app.tap("Choose paired Bluetooth printer")
        // The tap only records a permission request. The test grants the permission and hands the
        // recorded request code back to the activity, as the system would after the user allows
        // it.
        val asked = shadowOf(app.activity).lastRequestedPermission
        shadowOf(context).grantPermissions(BLUETOOTH_CONNECT)
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        shadowOf(latest()).clickOnItem(0)
        app.until { app.sees("Connected to Counter printer") }
        assertTrue(app.sees("bluetooth-classic · escpos"))

        val usb = context.getSystemService(UsbManager::class.java)
        val device = usbPrinter()
        // Added without permission, so choosing it makes the page ask for approval instead of
        // connecting.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        app.choose("Choose USB printer")
        assertTrue(app.sees("Approve the selected USB printer"))
        // The user approves Android's prompt, which answers through the screen's permission broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // The action must match what the screen listens for, and setPackage limits delivery to
        // this app; the extras carry the device and the granted flag.
        context.sendBroadcast(Intent(context.packageName + ".NATIVE_USB_PRINTER_PERMISSION").setPackage(context.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        app.until { app.sees("Connected to Receipt printer 80") }

        StandInNetworkPrinter().use { printer ->
            // 0.0.0.0 is outside the private ranges (and would only reach this machine if it were let through).
            assertEquals("Use a private IPv4 address, for example 192.168.1.20", app.network("0.0.0.0", printer.port).error)
            app.network("127.0.0.1", printer.port)
            app.until { app.sees("Connected to 127.0.0.1:${printer.port}") }
            // The connect by itself delivers a job with no bytes to the printer.
            assertEquals(0, printer.nextJob().size)
        }
        app.tap("Disconnect printer")
        assertTrue(app.sees("No printer connected\nPrinter disconnected. No receipt was retried."))

        // A page drawn again while a connect waits gets its buttons back once that connect ends.
        val gate = CountDownLatch(1)
        // The executor's only worker is blocked on the latch, so the connect queued by network()
        // cannot run until countDown.
        val pool = Executors.newSingleThreadExecutor().apply { execute { gate.await() } }
        val screen = NativeDeviceScreen(app.activity, app.activity.ui, pool) {}
        screen.render(LinearLayout(app.activity).also(app.activity::show))
        // The connect only has to end for this check, so the port need not reach a printer.
        app.network("127.0.0.1", 9)
        val again = LinearLayout(app.activity).also(app.activity::show).also(screen::render)
        // shutdown and awaitTermination wait for the queued connect to finish before idle() draws
        // its result on the page rendered second.
        gate.countDown(); pool.shutdown(); pool.awaitTermination(10, TimeUnit.SECONDS); app.idle()
        assertTrue(app.views(again).filterIsInstance<Button>().all { it.isEnabled })
    }

    @Test
    fun printsACompletedSaleReceiptAndReportsAnInterruptedSendAsUncertain() {
        val app = devicesPage()
        // 80 lines at 500 cents each give the 40000-cent total, paid exactly in cash with 0
        // change.
        val lines = JSONArray((1..80).map { JSONObject().put("name", "Item $it").put("quantity", "1").put("unit_price_cents", 500).put("line_total_cents", 500) })
        val sale = JSONObject().put("business", JSONObject().put("business_name", "Corner Shop")).put("order_number", "S-1001")
            .put("created_at", "2026-12-15T10:00:00Z").put("actor_username", "thandi").put("lines", lines)
            .put("total_cents", 40000).put("payment_method", "CASH").put("tendered_cents", 40000).put("change_cents", 0)
        val receipt = NativeReceipt.escpos(sale)
        StandInNetworkPrinter().use { printer ->
            app.network("127.0.0.1", printer.port)
            // Takes the empty job that the connect sends, so the next nextJob() returns the
            // receipt bytes.
            printer.nextJob()
            app.until { app.sees("Connected to 127.0.0.1") }
            // What "Print receipt" on a saved sale's receipt does.
            app.activity.deviceScreen().printReceipt(receipt)
            assertArrayEquals(receipt, printer.nextJob())
            app.until { latest().isShowing && shadowOf(latest()).title == "Check the receipt" }
            assertTrue(shadowOf(latest()).message.contains("${receipt.size} bytes reached"))
            latest().dismiss()
        }

        // A Bluetooth printer that hangs up once its 1 KiB buffer is full: the chunk in flight is taken, the next one fails.
        val device = app.bondedPrinter()
        // Granted up front, so the chooser opens without the permission round trip used in the
        // first test.
        shadowOf(app.activity.application).grantPermissions(BLUETOOTH_CONNECT)
        app.choose("Choose paired Bluetooth printer")
        app.until { app.sees("Connected to Counter printer") }
        // Reads the output sink of an RFCOMM socket to the same bonded device, to watch the bytes
        // the app writes.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        // Once 1024 bytes are buffered the sink is closed, so a later write from the app fails
        // partway through the receipt.
        val received = thread { while (sink.available() < 1024) Thread.sleep(5); sink.close() }
        app.activity.deviceScreen().printReceipt(receipt)
        app.until { latest().isShowing && shadowOf(latest()).title == "Check printer before reprinting" }
        // join ensures the sink was closed before the page's status text is checked.
        received.join()
        assertTrue(app.sees("Printer transfer was interrupted"))
    }
}
