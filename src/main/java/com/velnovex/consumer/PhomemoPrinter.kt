/*
 * Drives a Bluetooth LE label printer. A timed scan collects nearby devices, and connect opens a
 * GATT link whose first writable characteristic becomes the print channel. printLabel turns a
 * base64 image into ESC/POS raster bytes and sends them as a queue of chunks, one write at a time:
 * each successful write callback pulls the next chunk, and finishPrint hands the outcome to the
 * stored print callback at most once. The gatt, printChannel, connectedDevice and chunkSize fields
 * are shared by the caller and the GATT callbacks, and clearLink resets them together whenever the
 * link goes. With no channel open, printLabel reconnects to lastKnownAddress first.
 */
package com.velnovex.consumer

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Bluetooth LE label printer: scans, connects over GATT and prints a bitmap as ESC/POS raster data.
 */
@SuppressLint("MissingPermission")
class PhomemoPrinter(private val context: Context) {

    /**
     * Chunks start at 20 bytes, the default LE write payload, until an MTU change is reported. 384
     * dots at 8 dots per mm is a 48 mm print line.
     */
    companion object {
        private const val TAG = "BLE"
        const val SCAN_DURATION_MS = 5000L
        private const val MAX_WIDTH_DOTS = 384
        private const val DOTS_PER_MM = 8
        private const val DEFAULT_CHUNK_SIZE = 20
    }

    /**
     * Main-thread handler that ends each scan after SCAN_DURATION_MS and delivers its results.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    /**
     * Non-null only after service discovery found a writable characteristic. getStatus and
     * printLabel treat it as the sign of a usable connection.
     */
    private var printChannel: BluetoothGattCharacteristic? = null
    private var connectedDevice: BluetoothDevice? = null
    /**
     * Set by setLastKnownAddress or by a successful connect. disconnect and clearLink keep it, so
     * printLabel can still reconnect later.
     */
    private var lastKnownAddress: String? = null
    /**
     * Bytes per write. clearLink resets it to 20 and onMtuChanged raises it to mtu - 3, so 103
     * gives 100.
     */
    private var chunkSize = DEFAULT_CHUNK_SIZE
    /**
     * Chunks of the current print still to be written. It is emptied when a print starts and when
     * it finishes.
     */
    private val pendingChunks = ArrayDeque<ByteArray>()
    /**
     * Non-null only while a print is in flight. Clearing it makes writeNext and finishPrint do
     * nothing.
     */
    private var printCallback: ((Boolean, String?) -> Unit)? = null

    /**
     * Looked up on every access, so it is null when the system offers no BluetoothManager.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Runtime Bluetooth permissions exist only from Android 12 (API 31), so earlier versions
     * always pass this check.
     */
    private fun permitted(permission: String): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    //---------------------------------------
    // Scanning
    //---------------------------------------

    fun startScan(callback: (List<BluetoothDevice>) -> Unit) {
        // With Bluetooth off, no scan permission or no LE scanner, the callback gets an empty list
        // at once rather than after the scan time.
        val scanner = adapter?.takeIf { it.isEnabled && permitted(Manifest.permission.BLUETOOTH_SCAN) }?.bluetoothLeScanner
        if (scanner == null) {
            callback(emptyList())
            return
        }
        // Keyed by address and kept in first-seen order, so a device reported many times is listed
        // once.
        val found = LinkedHashMap<String, BluetoothDevice>()
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                found.getOrPut(result.device.address) { result.device }
            }
        }
        scanner.startScan(scanCallback)
        // The scan runs for a fixed time, then stop and report happen together on the main looper.
        // A failing stopScan is only logged, and the devices found are still reported.
        handler.postDelayed({
            try {
                scanner.stopScan(scanCallback)
            } catch (e: Exception) {
                Log.w(TAG, "stopScan failed: ${e.message}")
            }
            callback(found.values.toList())
        }, SCAN_DURATION_MS)
    }

    //---------------------------------------
    // Connection
    //---------------------------------------

    fun setLastKnownAddress(address: String) {
        // Lets a saved printer be reconnected by the next printLabel without calling connect
        // first.
        lastKnownAddress = address
    }

    fun connect(address: String, callback: (Boolean, String?) -> Unit) {
        val bt = adapter
        // Each early failure reports through the callback and returns its Unit, so an existing
        // link is left untouched.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return callback(false, "Invalid printer address: $address")
        if (bt == null || !bt.isEnabled) return callback(false, "Bluetooth is off")
        if (!permitted(Manifest.permission.BLUETOOTH_CONNECT)) return callback(false, "Bluetooth permission not granted")
        // Drops any existing link first, so at most one GATT connection is held at a time.
        disconnect()
        // Ensures the connect callback fires once: a failed discovery followed by a disconnect
        // event would otherwise report twice.
        var reported = false
        val report = { success: Boolean, error: String? ->
            if (!reported) {
                reported = true
                callback(success, error)
            }
        }
        // autoConnect is false, so this makes one direct attempt. The GATT object is stored at
        // once, so disconnect can close a link that is still being set up.
        gatt = bt.getRemoteDevice(address).connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // The connect callback waits for service discovery, because a link without a
                // writable channel is a failure.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    g.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // Any failure status counts as a lost link, even when the state says
                    // connected.
                    Log.w(TAG, "Link to $address lost (status $status)")
                    g.close()
                    // Shared state is cleared only when this callback's link is the current one,
                    // so a late event from a replaced link cannot wipe a newer connection.
                    if (gatt == null || gatt == g) clearLink()
                    // Reports to both possible waiters: a pending connect and a print in flight.
                    // Each call does nothing if that waiter has already been answered.
                    report(false, "Connection lost (status $status)")
                    finishPrint(false, "Printer disconnected")
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // Takes the first characteristic in any service that allows either write type. Its
                // UUID is not checked.
                val channel = g.services.flatMap { it.characteristics }.firstOrNull {
                    it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                }
                if (status != BluetoothGatt.GATT_SUCCESS || channel == null) {
                    report(false, "No writable characteristic found")
                    g.disconnect()
                    g.close()
                    clearLink()
                    return
                }
                // State is filled only once a usable channel exists, so a non-null printChannel
                // always means ready to print.
                gatt = g
                printChannel = channel
                connectedDevice = g.device
                lastKnownAddress = address
                Log.d(TAG, "Connected to $address")
                report(true, null)
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                // Three bytes of each ATT packet are header, so an MTU of 103 allows 100-byte
                // chunks.
                if (status == BluetoothGatt.GATT_SUCCESS) chunkSize = mtu - 3
            }

            override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // Write acknowledgements drive the queue: each success sends the next chunk, and
                // any failure ends the print.
                if (status == BluetoothGatt.GATT_SUCCESS) writeNext() else finishPrint(false, "Write failed (status $status)")
            }
        }, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        gatt?.let {
            try {
                it.disconnect()
                it.close()
            } catch (e: Exception) {
                Log.w(TAG, "Disconnect failed: ${e.message}")
            }
        }
        // State is cleared even when there was no link or the close threw.
        clearLink()
    }

    private fun clearLink() {
        gatt = null
        printChannel = null
        connectedDevice = null
        chunkSize = DEFAULT_CHUNK_SIZE
    }

    /**
     * connected reflects a usable channel, not just an open link. name and address are empty
     * strings when no device is linked.
     */
    fun getStatus(): String {
        val device = connectedDevice
        return JSONObject().apply {
            put("connected", printChannel != null)
            put("name", device?.name ?: "")
            put("address", device?.address ?: "")
        }.toString()
    }

    fun getPairedDevices(): List<BluetoothDevice> {
        // Without connect permission, returns an empty list rather than reading bonded devices.
        if (!permitted(Manifest.permission.BLUETOOTH_CONNECT)) return emptyList()
        return adapter?.bondedDevices?.toList() ?: emptyList()
    }

    //---------------------------------------
    // Printing
    //---------------------------------------

    fun printLabel(base64ImageData: String, labelWidthMm: Int? = null, callback: (Boolean, String?) -> Unit) {
        // The image is decoded before any connection, so bad input fails without touching
        // Bluetooth.
        val data = try {
            // Accepts a data URI or bare base64: substringAfter returns the whole string when the
            // base64, marker is missing.
            val bytes = Base64.decode(base64ImageData.substringAfter("base64,"), Base64.DEFAULT)
            // Bytes that are not an image give null, and malformed base64 throws
            // IllegalArgumentException. Both report Invalid image data.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: return callback(false, "Invalid image data")
            toEscPos(bitmap, labelWidthMm)
        } catch (e: IllegalArgumentException) {
            return callback(false, "Invalid image data: ${e.message}")
        }
        // With a channel open the data goes straight out. Otherwise the last known printer is
        // reconnected first, and the print follows only on success.
        if (printChannel != null) {
            send(data, callback)
            return
        }
        val address = lastKnownAddress ?: return callback(false, "No printer connected")
        connect(address) { success, error ->
            if (success) send(data, callback) else callback(false, error)
        }
    }

    private fun send(data: ByteArray, callback: (Boolean, String?) -> Unit) {
        pendingChunks.clear()
        // Splits by the current chunkSize, so 21 bytes at size 20 give chunks of 20 and 1.
        for (start in data.indices step chunkSize) {
            pendingChunks.add(data.copyOfRange(start, minOf(start + chunkSize, data.size)))
        }
        // Set before the first write, so the guard in writeNext lets the queue run.
        printCallback = callback
        writeNext()
    }

    /**
     * Returns at once when no print is in flight, for example on a late write callback after
     * finishPrint. An empty queue means every chunk was accepted, so the print succeeds.
     */
    @Suppress("DEPRECATION")
    private fun writeNext() {
        if (printCallback == null) return
        val chunk = pendingChunks.removeFirstOrNull() ?: return finishPrint(true, null)
        val g = gatt
        val channel = printChannel
        if (g == null || channel == null) return finishPrint(false, "Printer disconnected")
        // Uses acknowledged writes when the characteristic allows them, and writes without
        // response otherwise.
        channel.writeType = if (channel.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        channel.value = chunk
        // A false return means the write was never queued, so no callback will arrive and the
        // print has to end here.
        if (!g.writeCharacteristic(channel)) finishPrint(false, "Write failed")
    }

    private fun finishPrint(success: Boolean, error: String?) {
        // Only the first call per print reaches the callback. Clearing it also stops writeNext and
        // any later reports.
        val callback = printCallback ?: return
        printCallback = null
        pendingChunks.clear()
        callback(success, error)
    }

    /**
     * ESC @, one GS v 0 raster block (1 = black, MSB first), then ESC d 2.
     * Width is labelWidthMm x 8 dots when given, else the image's own, at most 384 dots.
     */
    internal fun toEscPos(bitmap: Bitmap, labelWidthMm: Int?): ByteArray {
        // A label width in mm times 8 gives the dot width, so 2 mm gives 16. Without one, the
        // image width is capped at 384, so 500 becomes 384.
        val width = labelWidthMm?.let { it * DOTS_PER_MM } ?: minOf(bitmap.width, MAX_WIDTH_DOTS)
        // Height keeps the aspect ratio, is computed in Long, and is at least 1. A 500 x 10 image
        // at 384 wide gives 3840 / 500 = 7 rows; a 4 x 2 image at 16 wide gives 8.
        val height = maxOf(1, (bitmap.height.toLong() * width / bitmap.width).toInt())
        // Scaling is skipped when the width already matches, and then the bitmap's own height is
        // used.
        val image = if (width == bitmap.width) bitmap else Bitmap.createScaledBitmap(bitmap, width, height, true)
        val rows = image.height
        // Rows round up to whole bytes: 10 dots take 2 bytes, with the last 6 bits left white.
        val widthBytes = (width + 7) / 8
        val pixels = IntArray(width * rows)
        image.getPixels(pixels, 0, width, 0, 0, width, rows)

        val out = ByteArrayOutputStream()
        // ESC @ resets the printer. GS v 0 with mode 0 starts the raster block, followed by width
        // in bytes and height in rows, each low byte first.
        out.write(byteArrayOf(0x1B, 0x40))
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        out.write(byteArrayOf(widthBytes.toByte(), (widthBytes shr 8).toByte(), rows.toByte(), (rows shr 8).toByte()))
        for (y in 0 until rows) {
            val row = ByteArray(widthBytes)
            for (x in 0 until width) {
                val p = pixels[y * width + x]
                // Luminance 0.299 R + 0.587 G + 0.114 B, in thousandths
                val luminance = 299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)
                // A pixel prints only when at least half opaque and its luminance is under 128.
                // Grey 127 gives 127000 and prints, grey 128 gives 128000 and does not, and pure
                // red gives 76245 and prints.
                if (Color.alpha(p) >= 128 && luminance < 128_000) {
                    // Sets column x's bit, most significant first: x = 9 sets 0x40 in byte 1.
                    row[x / 8] = (row[x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
                }
            }
            out.write(row)
        }
        // ESC d 2 feeds two lines after the image.
        out.write(byteArrayOf(0x1B, 0x64, 0x02))
        return out.toByteArray()
    }
}
