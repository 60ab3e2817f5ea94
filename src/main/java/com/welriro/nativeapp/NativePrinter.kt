/*
 * Keeps at most one selected printer link, which is a Bluetooth socket, a claimed USB bulk
 * endpoint, or a LAN host and port, and sends receipts through NativePrintWriter. Each connect
 * method snapshots the generation counter and does its blocking work outside the lock. Under the
 * lock it re-checks closed, generation and printing, then lets closeCurrent swap the old link for
 * the new one. cancel bumps the generation, which aborts selections still in progress and makes a
 * running print see itself as cancelled. The printing flag allows one receipt at a time and blocks
 * printer changes while one runs.
 */
package com.welriro.nativeapp

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class NativePrinter(context: Context) : Closeable {
    private val app = context.applicationContext
    private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
    @Volatile private var bluetooth: BluetoothSocket? = null
    /**
     * Holds the socket while its blocking connect runs, so cancel can close it from another
     * thread.
     */
    @Volatile private var connectingBluetooth: BluetoothSocket? = null
    @Volatile private var usb: UsbDeviceConnection? = null
    @Volatile private var usbInterface: UsbInterface? = null
    @Volatile private var usbEndpoint: UsbEndpoint? = null
    @Volatile private var networkHost: String? = null
    @Volatile private var networkPort = 9100
    /**
     * The TCP socket currently open, either a reachability probe or a print connection, so cancel
     * can close it.
     */
    @Volatile private var activeSocket: Socket? = null
    @Volatile private var closed = false
    /**
     * Incremented by every cancel; an operation whose snapshot no longer matches must not install
     * or keep using a link.
     */
    private val generation = AtomicLong(0)
    private val printing = AtomicBoolean(false)
    /**
     * Daemon thread that runs the connect and print timeouts.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "ivb-printer-timeout").apply { isDaemon = true } }
    @Volatile private var connection: PrinterConnection? = null
    fun connection(): PrinterConnection? = connection
    val isBusy get() = printing.get()

    private fun available() { check(!closed) { "Printer service is closed" }; check(!printing.get()) { "Wait for the current receipt before changing printers" } }

    fun connectBluetooth(device: BluetoothDevice, yhkChannel2: Boolean = false): PrinterConnection {
        available()
        // From API 31 the connect permission must be granted at runtime before any socket is
        // created.
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(app, Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED) throw IllegalStateException("Allow Nearby devices before selecting a Bluetooth printer")
        if (device.bondState != BluetoothDevice.BOND_BONDED) throw IllegalStateException("Pair this printer in Android settings first")
        val expectedGeneration = generation.get()
        // Channel 2 is opened through the hidden createRfcommSocket method; otherwise the standard SPP UUID is used.
        val socket = if (yhkChannel2) device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 2) as BluetoothSocket else device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        connectingBluetooth = socket
        // Closes the socket if the connection attempt hangs.
        val watchdog = scheduler.schedule({ runCatching { socket.close() } }, 12, TimeUnit.SECONDS)
        try {
            socket.connect()
            synchronized(this) {
                if (closed || generation.get() != expectedGeneration) throw IllegalStateException("Printer selection was cancelled")
                if (printing.get()) throw IllegalStateException("A receipt started before printer selection completed")
                closeCurrent()
                bluetooth = socket
                connectingBluetooth = null
                // The flag only changes the third field, "yhk-c200" versus "escpos".
                val selected = PrinterConnection("bluetooth-classic", device.name ?: "Paired Bluetooth printer", if (yhkChannel2) "yhk-c200" else "escpos")
                connection = selected
                return selected
            }
        } catch (error: Exception) { runCatching { socket.close() }; throw error }
        finally { watchdog.cancel(false); if (connectingBluetooth === socket) connectingBluetooth = null }
    }

    /**
     * Lists only attached devices where target finds a usable endpoint, ordered by device name.
     */
    fun usbPrinters(): List<UsbDevice> = usbManager.deviceList.values.filter { device -> target(device) != null }.sortedBy { it.deviceName }
    fun hasUsbPermission(device: UsbDevice): Boolean = usbManager.hasPermission(device)

    /**
     * Returns the first interface with a bulk OUT endpoint, taken from a printer-class interface
     * or from any interface of a printer-class device.
     */
    private fun target(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (interfaceIndex in 0 until device.interfaceCount) {
            val interfaceDevice = device.getInterface(interfaceIndex)
            if (interfaceDevice.interfaceClass != UsbConstants.USB_CLASS_PRINTER && device.deviceClass != UsbConstants.USB_CLASS_PRINTER) continue
            for (endpointIndex in 0 until interfaceDevice.endpointCount) {
                val endpoint = interfaceDevice.getEndpoint(endpointIndex)
                if (endpoint.direction == UsbConstants.USB_DIR_OUT && endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) return interfaceDevice to endpoint
            }
        }
        return null
    }

    /**
     * Order matters: permission, then endpoint lookup, then open, then a forced claim. If anything
     * fails after opening, the connection is closed before the error propagates.
     */
    fun connectUsb(device: UsbDevice): PrinterConnection { available(); check(usbManager.hasPermission(device)) { "Approve this USB printer in Android's permission prompt first" }; val expectedGeneration = generation.get(); val selected = target(device) ?: throw IllegalArgumentException("This device has no supported USB printer interface"); val (iface, endpoint) = selected; val usbConnection = usbManager.openDevice(device) ?: throw IOException("Android could not open the USB printer"); try {
        check(usbConnection.claimInterface(iface, true)) { "Android could not claim the USB printer interface" }
        synchronized(this) {
            if (closed || generation.get() != expectedGeneration) throw IllegalStateException("Printer selection was cancelled")
            if (printing.get()) throw IllegalStateException("A receipt started before printer selection completed")
            closeCurrent(); usb = usbConnection; usbInterface = iface; usbEndpoint = endpoint
            return PrinterConnection("usb", device.productName ?: "USB receipt printer").also { connection = it }
        }
    } catch (e: Exception) { usbConnection.close(); throw e } }

    /**
     * This connection is only a reachability probe and the finally closes it even on success. Only
     * the host and port are kept, and print opens a fresh socket for each receipt.
     */
    fun connectNetwork(host: String, port: Int = 9100): PrinterConnection { available(); require(NativeLanTransport.privateHost(host) && port in 1..65535) { "Enter a private IPv4 printer address and valid port" }; val expectedGeneration = generation.get(); val socket = Socket().also { activeSocket = it }; try {
        socket.connect(InetSocketAddress(host, port), 6_000)
        synchronized(this) { if (closed || generation.get() != expectedGeneration) throw IllegalStateException("Printer selection was cancelled"); if (printing.get()) throw IllegalStateException("A receipt started before printer selection completed"); closeCurrent(); networkHost = host; networkPort = port; return PrinterConnection("lan", "$host:$port").also { connection = it } }
    } finally { socket.close(); if (activeSocket === socket) activeSocket = null } }

    fun print(bytes: ByteArray): PrintOutcome {
        // These checks run before the printing flag is taken, so a rejected call never leaves it
        // set.
        if (closed || connection == null) return PrintOutcome(PrintState.NOT_SENT, 0, bytes.size, "Connect a printer first")
        if (bytes.isEmpty() || bytes.size > NativePrintWriter.MAX_JOB) return PrintOutcome(PrintState.NOT_SENT, 0, bytes.size, "Receipt is empty or exceeds the 256 KiB limit")
        if (!printing.compareAndSet(false, true)) return PrintOutcome(PrintState.NOT_SENT, 0, bytes.size, "Another receipt is still being sent")
        val expectedGeneration = generation.get()
        // After 30 seconds cancel runs. The writer then stops at the next chunk, the sockets
        // close, and the selected printer is dropped.
        val watchdog = scheduler.schedule({ cancel() }, 30, TimeUnit.SECONDS)
        var socket: Socket? = null
        return try {
            // The link is read once into locals, so a concurrent closeCurrent cannot switch
            // transports in the middle of a job.
            val btSocket = bluetooth; val usbConnection = usb; val endpoint = usbEndpoint; val host = networkHost
            var earlyOutcome: PrintOutcome? = null
            // Bluetooth wins over USB, and USB over LAN. The Bluetooth and LAN sinks report the
            // full length after flushing. USB reports what bulkTransfer returns, and a negative
            // value there becomes an error in the writer.
            val sink: (ByteArray, Int, Int) -> Int = when {
                btSocket != null -> { chunk, start, length -> btSocket.outputStream.write(chunk, start, length); btSocket.outputStream.flush(); length }
                usbConnection != null && endpoint != null -> { chunk, start, length -> usbConnection.bulkTransfer(endpoint, chunk, start, length, 5_000) }
                host != null -> {
                    // The per-receipt socket is registered as activeSocket and saved for the
                    // finally, so both cancel and cleanup can close it.
                    try { val open = Socket().also { socket = it; activeSocket = it }; open.connect(InetSocketAddress(host, networkPort), 6_000); { chunk, start, length -> open.outputStream.write(chunk, start, length); open.outputStream.flush(); length } }
                    catch (error: Exception) { earlyOutcome = PrintOutcome(PrintState.NOT_SENT, 0, bytes.size, "Could not connect to the printer. This receipt was not sent."); { _, _, _ -> 0 } }
                }
                else -> { earlyOutcome = PrintOutcome(PrintState.NOT_SENT, 0, bytes.size, "Printer disconnected before this receipt was sent"); { _, _, _ -> 0 } }
            }
            // A connection failure or a missing transport returns its prepared outcome without
            // calling the writer.
            earlyOutcome ?: try {
                // Bluetooth gets 1,024-byte chunks. A 5,000-byte receipt becomes five writes: four
                // of 1,024 bytes and one of 904.
                NativePrintWriter.write(bytes, chunkSize = if (btSocket != null) 1_024 else 16_384, cancelled = { closed || generation.get() != expectedGeneration }, sink)
            } catch (error: Exception) {
                PrintOutcome(PrintState.NOT_SENT, 0, bytes.size, "Could not connect to the printer. This receipt was not sent.")
            }
        } finally { watchdog.cancel(false); runCatching { socket?.close() }; if (activeSocket === socket) activeSocket = null; printing.set(false) }
    }

    /**
     * The USB interface is released before the device connection is closed. Clearing connection
     * makes later prints answer "Connect a printer first".
     */
    @Synchronized private fun closeCurrent() {
        runCatching { bluetooth?.close() }; bluetooth = null
        runCatching { usbInterface?.let { usb?.releaseInterface(it) } }; runCatching { usb?.close() }; usb = null; usbInterface = null; usbEndpoint = null
        networkHost = null; connection = null
    }

    /**
     * The generation is bumped first, so any selection that finishes connecting after this point
     * fails its re-check instead of installing itself.
     */
    fun cancel() { generation.incrementAndGet(); runCatching { connectingBluetooth?.close() }; runCatching { activeSocket?.close() }; closeCurrent() }
    /**
     * closed is set first, so the connect re-checks and print refuse work. shutdownNow then
     * discards any pending timeouts.
     */
    override fun close() { closed = true; cancel(); scheduler.shutdownNow() }
}
