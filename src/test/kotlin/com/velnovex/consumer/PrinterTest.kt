/*
 * Robolectric tests of the Bluetooth printer path through MainActivity, and of PhomemoPrinter's
 * raster encoding. Bluetooth is enabled and permitted before each test. printer() makes a shadow
 * device whose GATT connection is accepted immediately and offers one service, so connect and
 * discovery finish inside the calling method. Every GATT object created is kept in gatts, and
 * every chunk written to the shared channel characteristic is kept in written, so tests can check
 * chunking and exact bytes. Results reach the page as JavaScript calls, which result parses back
 * into JSON.
 */
package com.velnovex.consumer

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val prefs get() = app.getSharedPreferences("config", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private val lastJs get() = shadowOf(webView).lastEvaluatedJavascript
    /**
     * Parsed fresh on each read, so it shows the printer state at that moment.
     */
    private val status get() = JSONObject(activity.getPrinterStatus())
    /**
     * Every GATT object the app opened, in order, so tests can check that links were closed.
     */
    private val gatts = mutableListOf<BluetoothGatt>()

    // The printer's write characteristic, keeping each chunk written to it.
    private val written = mutableListOf<ByteArray>()
    /**
     * Offers only write without response. writeNext hands each chunk over through setValue, which
     * is why recording there captures every write.
     */
    private val channel = object : BluetoothGattCharacteristic(UUID.randomUUID(),
        PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE) {
        override fun setValue(value: ByteArray?): Boolean {
            written.add(value!!)
            return super.setValue(value)
        }
    }

    @Before
    fun bluetoothOn() {
        // Runs before each test, so Bluetooth is on and permitted unless a test turns it off.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    // A device that accepts the GATT link and offers one service holding [characteristic].
    private fun printer(address: String, name: String, characteristic: BluetoothGattCharacteristic = channel): BluetoothDevice {
        // Reusing the same address later returns a device with the same shadow behaviour.
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // The interceptor runs when connectGatt is called. It registers the service and reports
        // the connection, which triggers discovery.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            gatts.add(gatt)
            val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(characteristic)
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).notifyConnection(address)
        }
        return device
    }

    /**
     * Builds a white PNG with the listed pixels black, as a data URI like the page would send.
     */
    private fun png(width: Int, height: Int, black: List<Pair<Int, Int>>): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        black.forEach { (x, y) -> bitmap.setPixel(x, y, Color.BLACK) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Strips "callback(" and ")" so the JSON argument can be parsed.
     */
    private fun result(js: String, callback: String) = JSONObject(js.removePrefix("$callback(").removeSuffix(")"))

    @Test
    fun startReconnectsTheSavedPrinter() {
        printer("00:11:22:33:44:55", "P1")
        prefs.edit().putString("printerAddress", "00:11:22:33:44:55").commit()
        launch()
        assertTrue(status.getBoolean("connected"))
        assertEquals("P1", status.getString("name"))
        assertEquals("00:11:22:33:44:55", status.getString("address"))
    }

    @Test
    fun scanPrintersListsEachDeviceOnceAfterTheScan() {
        launch()
        // With no scan results, an empty JSON array is reported once the full scan time has
        // passed.
        activity.scanPrinters()
        ShadowLooper.idleMainLooper(PhomemoPrinter.SCAN_DURATION_MS, TimeUnit.MILLISECONDS)
        assertEquals("window.AndroidPrinterScanResult([])", lastJs)

        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val p1 = printer("00:11:22:33:44:01", "P1")
        scanner.addScanResult(ScanResult(p1, null, -40, 1))
        // P1 is reported twice with different signal strengths, yet is listed once.
        scanner.addScanResult(ScanResult(p1, null, -60, 2))
        scanner.addScanResult(ScanResult(printer("00:11:22:33:44:02", "P2"), null, -50, 3))
        activity.scanPrinters()
        webView.evaluateJavascript("reset", null)
        // Nothing is reported one millisecond before the scan ends.
        ShadowLooper.idleMainLooper(PhomemoPrinter.SCAN_DURATION_MS - 1, TimeUnit.MILLISECONDS)
        assertEquals("reset", lastJs)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        val found = JSONArray(lastJs.removePrefix("window.AndroidPrinterScanResult(").removeSuffix(")"))
        assertEquals(setOf("P1 00:11:22:33:44:01", "P2 00:11:22:33:44:02"),
            (0 until found.length()).map { found.getJSONObject(it).let { d -> "${d.getString("name")} ${d.getString("address")}" } }.toSet())
        assertEquals(2, found.length())
        // The scan has been stopped by the time results are reported.
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun connectStatusDisconnectAndFailures() {
        launch()
        assertTrue(activity.isBluetoothEnabled())
        assertFalse(status.getBoolean("connected"))
        printer("00:11:22:33:44:55", "P1")
        activity.connectPrinter("00:11:22:33:44:55")
        assertTrue(result(lastJs, "window.AndroidPrinterConnectResult").getBoolean("success"))
        assertEquals("P1", status.getString("name"))

        // Connecting elsewhere drops the old link; a printer without a writable characteristic fails.
        val readOnly = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0)
        // The second printer offers only a readable characteristic.
        printer("00:11:22:33:44:66", "Scale", readOnly)
        activity.connectPrinter("00:11:22:33:44:66")
        assertEquals("No writable characteristic found", result(lastJs, "window.AndroidPrinterConnectResult").getString("error"))
        // Every link so far is closed: the first by the new connect, the second after the failed
        // discovery.
        assertTrue(gatts.all { shadowOf(it).isClosed })
        assertFalse(status.getBoolean("connected"))

        activity.connectPrinter("00:11:22:33:44:55")
        assertTrue(status.getBoolean("connected"))
        activity.disconnectPrinter()
        assertFalse(status.getBoolean("connected"))
        // Disconnect closes the latest link and clears the status.
        assertTrue(shadowOf(gatts.last()).isClosed)

        // An invalid address fails before any Bluetooth work.
        activity.connectPrinter("not an address")
        assertFalse(result(lastJs, "window.AndroidPrinterConnectResult").getBoolean("success"))
        shadowOf(adapter).setEnabled(false)
        assertFalse(activity.isBluetoothEnabled())
        activity.connectPrinter("00:11:22:33:44:55")
        assertEquals("Bluetooth is off", result(lastJs, "window.AndroidPrinterConnectResult").getString("error"))
    }

    @Test
    fun printLabelSendsEscPosInChunksAndReconnectsFirst() {
        printer("00:11:22:33:44:55", "P1")
        launch()
        // Printing with no connection and no saved address fails at once.
        activity.printLabel(png(10, 2, emptyList()))
        assertEquals("No printer connected", result(lastJs, "window.AndroidPrintResult").getString("error"))

        // Connecting and then disconnecting leaves lastKnownAddress set, so the next print
        // reconnects first.
        activity.connectPrinter("00:11:22:33:44:55")
        activity.disconnectPrinter()
        // 10 x 4 dots: 2 bytes a row; black at (0,0), (9,1) and (8,2).
        activity.printLabel(png(10, 4, listOf(0 to 0, 9 to 1, 8 to 2)))
        assertTrue(result(lastJs, "window.AndroidPrintResult").getBoolean("success"))
        assertTrue(status.getBoolean("connected"))
        // 21 bytes at the default chunk size of 20 go out as 20 and 1.
        assertEquals(listOf(20, 1), written.map { it.size })
        // Row bytes are 80 00, 00 40, 00 80 and 00 00: x 9 is bit 0x40 of the second byte, and x 8
        // is its top bit.
        val expected = byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 2, 0, 4, 0,
            0x80.toByte(), 0x00, 0x00, 0x40, 0x00, 0x80.toByte(), 0x00, 0x00, 0x1B, 0x64, 0x02)
        assertArrayEquals(expected, written.reduce { a, b -> a + b })
    }

    @Test
    fun printLabelWithSizeScalesToTheLabelAndReportsFailures() {
        printer("00:11:22:33:44:55", "P1")
        prefs.edit().putString("printerAddress", "00:11:22:33:44:55").commit()
        launch()
        // A larger MTU takes bigger chunks; a 4 x 2 black image on a 2 mm label becomes 16 x 8 dots.
        shadowOf(gatts.last()).gattCallback.onMtuChanged(gatts.last(), 103, BluetoothGatt.GATT_SUCCESS)
        // The MTU is raised to 103 before printing, so chunks can hold 100 bytes.
        activity.printLabelWithSize(png(4, 2, (0 until 4).flatMap { x -> listOf(x to 0, x to 1) }), 2)
        assertTrue(result(lastJs, "window.AndroidPrintResult").getBoolean("success"))
        // With 100-byte chunks, the 29-byte job fits in one write.
        assertEquals(1, written.size)
        // The header gives 2 bytes by 8 rows, and all 16 row bytes are full black because the
        // scaled image is black throughout.
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0x00, 2, 0, 8, 0), written[0].copyOfRange(2, 10))
        assertTrue(written[0].copyOfRange(10, 26).all { it == 0xFF.toByte() })

        // A malformed payload is rejected before any write.
        activity.printLabelWithSize("data:image/png;base64,QUJDR", 40)
        assertTrue(result(lastJs, "window.AndroidPrintResult").getString("error").startsWith("Invalid image data"))
        // A refused write ends the print with Write failed.
        shadowOf(gatts.last()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        activity.printLabelWithSize(png(4, 2, emptyList()), 2)
        assertEquals("Write failed", result(lastJs, "window.AndroidPrintResult").getString("error"))
    }

    @Test
    fun showPrinterDialogConnectsThePickedPairedPrinter() {
        launch()
        // With no paired devices, an error is reported instead of a dialog.
        activity.showPrinterDialog()
        assertEquals("No paired Bluetooth printers found", result(lastJs, "window.AndroidPrinterConnectResult").getString("error"))

        shadowOf(adapter).setBondedDevices(setOf(printer("00:11:22:33:44:55", "P1")))
        activity.showPrinterDialog()
        ShadowLooper.idleMainLooper()
        // Picking the only paired printer connects it, reports its name and saves its address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val picked = result(lastJs, "window.AndroidPrinterConnectResult")
        assertTrue(picked.getBoolean("success"))
        assertEquals("P1", picked.getString("name"))
        assertEquals("00:11:22:33:44:55", prefs.getString("printerAddress", null))
    }

    @Test
    fun adminPanelScanPickConnectsAndSaves() {
        val p1 = printer("00:11:22:33:44:55", "P1")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(p1, null, -40, 1))
        launch()
        // The admin panel is reached through its PIN prompt with the correct PIN.
        activity.openAdminPanel()
        ShadowLooper.idleMainLooper()
        val unlock = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(unlock).view as EditText).setText("ADMIN_PIN_PLACEHOLDER")
        unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val panel = ShadowAlertDialog.getLatestAlertDialog()
        val printerStatus = panel.findViewById<TextView>(R.id.tvPrinterStatus)
        // The status shows Scanning... until the scan time passes, and then a list of found
        // printers opens.
        panel.findViewById<Button>(R.id.btnScanPrinter).performClick()
        assertEquals("Scanning...", printerStatus.text)
        ShadowLooper.idleMainLooper(PhomemoPrinter.SCAN_DURATION_MS, TimeUnit.MILLISECONDS)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Picking from the list connects and saves both address and name.
        assertEquals("Printer: P1", printerStatus.text)
        assertEquals("00:11:22:33:44:55", prefs.getString("printerAddress", null))
        assertEquals("P1", prefs.getString("printerName", null))
    }

    @Test
    fun rasterRuleThresholdTransparencyPaddingAndScaling() {
        val printer = PhomemoPrinter(app)
        val bitmap = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888)
        // The colors probe the luminance threshold, both sides of the alpha cutoff, transparency,
        // and the padding of a 10-dot row.
        val colors = listOf(Color.rgb(127, 127, 127), Color.rgb(128, 128, 128), Color.RED, Color.GREEN,
            Color.argb(127, 0, 0, 0), Color.argb(128, 0, 0, 0), Color.BLUE, Color.WHITE, Color.TRANSPARENT, Color.BLACK)
        colors.forEachIndexed { x, color -> bitmap.setPixel(x, 0, color) }
        // Black: grey 127, red (76), alpha 128, blue (29), black; the row is padded to 2 bytes.
        val bytes = printer.toEscPos(bitmap, null)
        // Bytes 6 to 11 are width bytes, rows and the two row bytes. Bits from the left: x 0, 2, 5
        // and 6 give 10100110, and x 9 sets 0x40 in the second byte.
        assertArrayEquals(byteArrayOf(2, 0, 1, 0, 0b10100110.toByte(), 0b01000000), bytes.copyOfRange(6, 12))

        val wide = Bitmap.createBitmap(500, 10, Bitmap.Config.ARGB_8888)
        // 500 dots are capped at 384, giving 48 bytes and 10 x 384 / 500 = 7 rows.
        assertArrayEquals(byteArrayOf(48, 0, 7, 0), printer.toEscPos(wide, null).copyOfRange(6, 10))
        // A 50 mm label gives 400 dots, so 50 bytes and 10 x 400 / 500 = 8 rows.
        assertArrayEquals(byteArrayOf(50, 0, 8, 0), printer.toEscPos(wide, 50).copyOfRange(6, 10))
    }
}
