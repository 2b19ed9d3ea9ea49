/*
 * Hosts a web app in a full-screen WebView and connects it to device features: speech recognition,
 * camera and gallery photos, Bluetooth label printing and system printing. The page calls the
 * activity's @JavascriptInterface methods through the AndroidInterface object. Slow work answers
 * later by evaluating a window-level JavaScript function on the UI thread, often one whose name
 * the page passed in and the activity stored in a field. Start URL, zoom, saved login and printer
 * address live in the "config" SharedPreferences; they are read at startup and rewritten by a
 * PIN-guarded admin panel. Network loss and main-frame load failures show an offline overlay in
 * the page, and a regained network hides it and reloads.
 */
package com.velnovex.consumer

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Top-level, so it is shared by every instance of the activity; onCreate creates it before the
 * page is loaded, so startSpeech and stopSpeech find it initialized.
 */
lateinit var speechRecognizer: SpeechRecognizer
/**
 * One intent is built once and reused for every startListening call, so all recognitions use the
 * same language and result settings.
 */
lateinit var speechIntent: Intent
/**
 * Holds the function name from the most recent startSpeech call; if the page starts speech twice
 * before a result arrives, the answer goes only to the later name.
 */
var lastSpeechCallback: String = "window.AndroidSpeechResult"
// A callback the page hands in must be a plain name such as window.AndroidSpeechResult, as it is run as script
private val CALLBACK_NAME = Regex("""[A-Za-z_$][\w$]*(\.[A-Za-z_$][\w$]*)*""")

/**
 * The only content view is the WebView, and the activity itself is the object handed to page
 * script. Bridge calls arrive on a WebView background thread, which is why the methods below hop
 * to the UI thread with runOnUiThread or post before touching views.
 */
class MainActivity : AppCompatActivity() {

    // Created in onCreate and used by nearly every method to run JavaScript callbacks; any bridge
    // method relies on onCreate having run first.
    private lateinit var webView: WebView
    // Together with firstTapTime, this is the state of the corner-tap detector in onCreate: a
    // count of taps and the start time of the current 3-second window.
    private var tapCount = 0
    private var firstTapTime = 0L
    // Created in onCreate; scan, connect, print, status and disconnect all go through this one
    // instance, so a connection made from the page, the admin panel or auto-reconnect is the same
    // connection.
    private lateinit var phomemoPrinter: PhomemoPrinter
    // Kept so onDestroy can unregister the same callback object that onCreate registered; null
    // means nothing is registered.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Camera support
    private var currentPhotoPath: String? = null
    // These launchers must be registered before the activity reaches STARTED, which is why
    // onCreate calls initCameraLaunchers first.
    private lateinit var takePictureLauncher: ActivityResultLauncher<Uri>
    private lateinit var requestCameraPermissionLauncher: ActivityResultLauncher<String>
    // Written by takePhoto after validation and read by every camera result path, including
    // permission denial and launch failure.
    private var photoCallback: String = "window.AndroidPhotoResult"
    // Separate from photoCallback, so a gallery pick and a camera capture each answer the name
    // that started them.
    private var pickPhotoCallback: String = "window.AndroidPhotoResult"
    private lateinit var pickImageLauncher: ActivityResultLauncher<String>

    // The order of steps matters. Launchers are registered first, then the WebView, the bridge and
    // the client are set up, the printer reconnects, permissions are requested and the speech
    // recognizer is prepared. Only then is the start URL loaded, so bridge calls from the page
    // find every lateinit field set. The network callback is registered last.
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize camera launchers
        initCameraLaunchers()

        // Load saved settings
        val prefs = getSharedPreferences("config", Context.MODE_PRIVATE)

        // Initialize WebView
        webView = WebView(this)
        setContentView(webView)
        // Called after setContentView so the window and its decor already exist when the system
        // bars are hidden.
        enterFullscreenMode()

        // Touch listener for secret admin panel (quick taps in top-left corner)
        val secretCornerSizePx = (80 * resources.displayMetrics.density).toInt() // ~80dp

        // Opens the PIN dialog after five touches in the top-left square within 3 seconds of the
        // first. The square is 80dp, so at density 2.0 it is 160 px. Example: corner taps at 0,
        // 500, 1000, 1500 and 2000 ms give counts 1 to 5 and open the dialog. If the fifth tap
        // comes at 3100 ms, the count restarts at 1. A touch outside the corner resets the count
        // to 0 but keeps firstTapTime, so the next corner tap inside the old window counts as 1.
        webView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val withinCorner = event.x < secretCornerSizePx && event.y < secretCornerSizePx
                val now = System.currentTimeMillis()

                if (withinCorner) {
                    if (now - firstTapTime <= 3000) {
                        tapCount++
                        if (tapCount >= 5) {
                            // Reset before opening the dialog so that a sixth tap starts a new
                            // sequence instead of reopening it immediately.
                            tapCount = 0
                            showUnlockDialog() // Admin PIN required
                        }
                    } else {
                        tapCount = 1
                        firstTapTime = now
                    }
                } else {
                    tapCount = 0
                }
            }
            // For accessibility compliance
            view.performClick()
            // Returning false leaves the event unconsumed, so the WebView still handles every
            // touch normally, including taps in the corner.
            false
        }

        // WebView configuration
        webView.settings.javaScriptEnabled = true
        // Lets the web app use localStorage and sessionStorage, which are off by default in a
        // WebView.
        webView.settings.domStorageEnabled = true
        // Exposes the whole activity under the name AndroidInterface, but only methods marked
        // @JavascriptInterface are callable from page script.
        webView.addJavascriptInterface(this, "AndroidInterface")

        // Apply saved zoom level (default 170%)
        val savedZoom = prefs.getInt("zoomPercent", 170)
        // The value is a percentage, so the default 170 renders the page at 170%; the admin panel
        // stores values between 50 and 300.
        webView.setInitialScale(savedZoom)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                Log.d("WebView", "Page started: $url")
            }

            // Fills saved credentials into the first email field and the first password field.
            // This happens only when the URL contains one of the two login paths and its host
            // matches the host of the saved start URL, or of the default URL if none is saved.
            // JSONObject.quote turns each value into a JavaScript string literal, so a password
            // such as a"b becomes "a\"b" and cannot break out of the script. Nothing is submitted;
            // the page still needs its own sign-in action.
            override fun onPageFinished(view: WebView, url: String?) {
                Log.d("WebView", "Page finished: $url")
                // Auto-fill login form if we're on a login page of the start URL's host
                if (url != null && (url.contains("/account/login", ignoreCase = true) || url.contains("/kiosk/login", ignoreCase = true))) {
                    val p = getSharedPreferences("config", Context.MODE_PRIVATE)
                    val email = p.getString("email", "")
                    val password = p.getString("password", "")
                    val startHost = Uri.parse(p.getString("startUrl", null) ?: "https://portal.example/account/login").host
                    if (!email.isNullOrEmpty() && !password.isNullOrEmpty() && Uri.parse(url).host.equals(startHost, ignoreCase = true)) {
                        view.evaluateJavascript(
                            """
                            javascript:(function() {
                                var e=document.querySelector('input[type="email"]');
                                var p=document.querySelector('input[type="password"]');
                                if(e){ e.value = ${JSONObject.quote(email)}; }
                                if(p){ p.value = ${JSONObject.quote(password)}; }
                            })()
                        """.trimIndent(), null
                        )
                    }
                }
            }

            // Only a failed main document shows the offline overlay; a failed image or script is
            // just logged, so one broken resource does not cover the page. The overlay function is
            // called only if the page defines it.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    Log.e("WebView", "Main frame error: ${error.description}")
                    view.evaluateJavascript("if(window.showOfflineOverlay) window.showOfflineOverlay()", null)
                } else {
                    Log.e("WebView", "Subresource error: ${error.description}")
                }
            }

            // HTTP error statuses for the main document, such as 404 or 500, also show the
            // overlay; subresource HTTP errors are ignored here.
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.isForMainFrame) {
                    Log.e("WebView", "Main frame HTTP error: ${errorResponse.statusCode}")
                    view.evaluateJavascript("if(window.showOfflineOverlay) window.showOfflineOverlay()", null)
                }
            }

            // Every certificate error cancels the load, so pages with an invalid or untrusted
            // certificate are never shown.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                Log.w("WebView", "SSL Error, cancelling load")
                handler.cancel()
            }
        }

        // Initialize Phomemo printer
        phomemoPrinter = PhomemoPrinter(this)

        // Restore saved printer address for auto-reconnect
        val savedPrinterAddress = prefs.getString("printerAddress", null)
        // Restores the saved address and starts an asynchronous connect. The result is only
        // logged, and the page is not told whether it worked.
        if (savedPrinterAddress != null) {
            phomemoPrinter.setLastKnownAddress(savedPrinterAddress)
            // Auto-connect to saved printer on startup
            phomemoPrinter.connect(savedPrinterAddress) { success, error ->
                if (success) {
                    Log.d("BLE", "Auto-reconnected to saved printer")
                } else {
                    Log.w("BLE", "Auto-reconnect failed: $error")
                }
            }
        }

        // Request permissions: mic, camera/storage, and Bluetooth (Android 12+)
        run {
            // Collects every missing runtime permission and asks for all of them in one prompt
            // with request code 2001. Storage is requested only on API 33 and up
            // (READ_MEDIA_IMAGES) and on API 28 and below (WRITE_EXTERNAL_STORAGE); API 29 to 32
            // asks for no storage permission. takePhoto checks CAMERA again before use, so a
            // denial here is not final for the camera.
            val needed = mutableListOf<String>()
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.RECORD_AUDIO)
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.CAMERA)
            }
            // Storage permissions for photo gallery/storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.READ_MEDIA_IMAGES)
                }
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // Android 9 and below: request legacy WRITE_EXTERNAL_STORAGE
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            // Android 12+ (API 31+): request Bluetooth permissions for printer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.BLUETOOTH_CONNECT)
                }
                if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(Manifest.permission.BLUETOOTH_SCAN)
                }
            }
            if (needed.isNotEmpty()) {
                requestPermissions(needed.toTypedArray(), 2001)
            }
        }

        // Prepare Android SpeechRecognizer with reusable Intent
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
        // Asks for free-form US English, one final result and no partial results, and does not
        // restrict recognition to offline models.
        speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
        }
        // Only onResults and onError pass anything to the page; the other events are logged or
        // ignored.
        speechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { Log.d("SPEECH", "READY_FOR_SPEECH") }
            override fun onBeginningOfSpeech() { Log.d("SPEECH", "BEGINNING_OF_SPEECH") }
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            // Takes the top candidate, or an empty string if the bundle has none, and calls the
            // page's stored callback with it as a quoted literal. For example, the text it's "ok"
            // is sent as window.AndroidSpeechResult("it's \"ok\""). Evaluation is moved to the UI
            // thread, and any exception is logged rather than thrown.
            override fun onResults(results: Bundle) {
                val texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val text = texts?.firstOrNull() ?: ""
                Log.d("SPEECH", "RESULT: $text")
                runOnUiThread {
                    // Call back into the page with the same callback name the page requested
                    val js = "${lastSpeechCallback}(${JSONObject.quote(text)})"
                    try {
                        webView.evaluateJavascript(js, null)
                    } catch (e: Exception) {
                        Log.e("SPEECH", "JS callback crash", e)
                    }
                }
            }

            // Sends the numeric SpeechRecognizer error code, such as ERROR_NO_MATCH, always to the
            // fixed window.AndroidSpeechError rather than to the page-supplied callback name.
            override fun onError(error: Int) {
                Log.e("SPEECH", "ERROR CODE: $error")
                runOnUiThread {
                    webView.evaluateJavascript(
                        "window.AndroidSpeechError($error)",
                        null
                    )
                }
            }
        })

        // Load web app - default login page if not set
        val url = prefs.getString("startUrl", null) ?: "https://portal.example/account/login"
        // Loads the saved start URL, or the default login page if none is saved; the page can
        // auto-fill only after this load finishes.
        webView.loadUrl(url)

        // Monitor internet connectivity
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Callbacks arrive off the UI thread, so each one hops to it before touching the WebView.
        // When the network returns, the overlay is hidden and the page reloads; when it is lost,
        // the overlay is shown.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    webView.evaluateJavascript("if(window.hideOfflineOverlay) window.hideOfflineOverlay()", null)
                    webView.reload()
                }
            }
            override fun onLost(network: Network) {
                runOnUiThread {
                    webView.evaluateJavascript("if(window.showOfflineOverlay) window.showOfflineOverlay()", null)
                }
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        // Stored only after registration succeeds, so onDestroy unregisters exactly this callback.
        networkCallback = cb
    }

    //---------------------------------------
    // JavaScript Interface for Phomemo
    //---------------------------------------

    @JavascriptInterface
    fun scanPrinters() {
        // Turns the scan results into a JSON array of {name, address} objects, with "Unknown" when
        // a device reports no name. The array's text is a valid JavaScript array literal, so it is
        // passed directly to window.AndroidPrinterScanResult.
        phomemoPrinter.startScan { devices ->
            val jsonArray = JSONArray()
            for (device in devices) {
                val obj = JSONObject()
                obj.put("name", device.name ?: "Unknown")
                obj.put("address", device.address)
                jsonArray.put(obj)
            }
            runOnUiThread {
                webView.evaluateJavascript("window.AndroidPrinterScanResult(${jsonArray})", null)
            }
        }
    }

    @JavascriptInterface
    fun connectPrinter(address: String) {
        // Reports the connection outcome to window.AndroidPrinterConnectResult as {success,
        // error}; error is an empty string when there is no message.
        phomemoPrinter.connect(address) { success, error ->
            runOnUiThread {
                val json = JSONObject().apply {
                    put("success", success)
                    put("error", error ?: "")
                }
                webView.evaluateJavascript("window.AndroidPrinterConnectResult(${json})", null)
            }
        }
    }

    @JavascriptInterface
    fun disconnectPrinter() {
        // Only disconnects; the saved printer address stays in preferences, so the next start
        // still reconnects.
        phomemoPrinter.disconnect()
    }

    @JavascriptInterface
    fun getPrinterStatus(): String {
        // Returns the status string to the page synchronously. showAdminPanel parses this same
        // string as JSON with "connected" and "name" keys.
        return phomemoPrinter.getStatus()
    }

    @JavascriptInterface
    fun isBluetoothEnabled(): Boolean {
        // Returns false when the device has no Bluetooth service or adapter, as well as when the
        // adapter is switched off.
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        return adapter != null && adapter.isEnabled
    }

    @JavascriptInterface
    fun printLabel(base64ImageData: String) {
        // Passes the page's base64 image data to the printer and reports {success, error} to
        // window.AndroidPrintResult.
        phomemoPrinter.printLabel(base64ImageData) { success, error ->
            runOnUiThread {
                val json = JSONObject().apply {
                    put("success", success)
                    put("error", error ?: "")
                }
                webView.evaluateJavascript("window.AndroidPrintResult(${json})", null)
            }
        }
    }

    @JavascriptInterface
fun printLabelWithSize(base64ImageData: String, labelWidthMm: Int) {
    // Same as printLabel but passes a label width in millimetres. On failure with a message it
    // also shows a toast, so the error is visible even if the page ignores the callback.
    phomemoPrinter.printLabel(base64ImageData, labelWidthMm) { success, error ->
        runOnUiThread {
            if (!success && error != null) {
                Toast.makeText(this, "Print error: $error", Toast.LENGTH_LONG).show()
            }

            // Notify JS about print completion
            val json = JSONObject().apply {
                put("success", success)
                put("error", error ?: "")
            }
            webView.evaluateJavascript("window.AndroidPrintResult(${json})", null)
        }
    }
}

    //---------------------------------------
    // JavaScript Interface
    //---------------------------------------

    @JavascriptInterface
    fun startSpeech(callbackName: String) {
        // Any callback name that fails the CALLBACK_NAME pattern falls back to the default. For
        // example, alert(1) is rejected because parentheses are not allowed, while
        // window.app.onSpeech passes.
        Log.d("SPEECH", "startSpeech called with callback=$callbackName")
        lastSpeechCallback = callbackName.takeIf { CALLBACK_NAME.matches(it) } ?: "window.AndroidSpeechResult"
        // SpeechRecognizer must be used from the main thread, so listening starts on the UI
        // thread; a failure there is logged and the page gets no callback from this method.
        runOnUiThread {
            try {
                speechRecognizer.startListening(speechIntent)
            } catch (e: Exception) {
                Log.e("SPEECH", "startListening crash", e)
            }
        }
    }

    @JavascriptInterface
    fun stopSpeech() {
        // Stops capturing audio on the UI thread; exceptions, such as when nothing is listening,
        // are swallowed.
        runOnUiThread {
            try {
                speechRecognizer.stopListening()
            } catch (_: Exception) {}
        }
    }

    @JavascriptInterface
    fun hideKeyboard() {
        // Auto-dismiss the on-screen keyboard on the UI thread
        webView.post {
            // Runs through webView.post, so it executes on the UI thread. Hiding by the WebView's
            // window token closes whatever keyboard that window has open.
            val imm = webView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.hideSoftInputFromWindow(webView.windowToken, 0)
        }
    }

    // Lets page script check that it is running inside this app, because the method exists only
    // when the bridge is attached.
    @JavascriptInterface
    fun isAndroid(): Boolean = true

    // Print the current page through the system print service
    @JavascriptInterface
    fun triggerPrint() {
        // Opens the system print dialog for the WebView's current content; null attributes let the
        // print framework use its defaults.
        runOnUiThread {
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            val jobName = "Acme Report"
            printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), null)
        }
    }

    @JavascriptInterface
    fun openAdminPanel() {
        // Goes through the same PIN dialog as the corner taps, so calling this from the page does
        // not skip the PIN.
        runOnUiThread { showUnlockDialog() }
    }

    @JavascriptInterface
    fun showPrinterDialog() {
        // Lists only already-paired devices; it does not scan. If there are none, it reports
        // failure to window.AndroidPrinterConnectResult at once. Choosing a device connects to it,
        // saves it on success for reconnection at the next start, and reports {success, error,
        // name}. The Cancel button reports "Cancelled".
        runOnUiThread {
            val devices = phomemoPrinter.getPairedDevices()
            if (devices.isEmpty()) {
                val json = JSONObject().apply {
                    put("success", false)
                    put("error", "No paired Bluetooth printers found")
                }
                webView.evaluateJavascript("window.AndroidPrinterConnectResult(${json})", null)
                return@runOnUiThread
            }

            // Each entry reads "name (address)", and its position matches devices, so which
            // indexes straight back into the list.
            val names = devices.map { "${it.name ?: "Unknown"} (${it.address})" }.toTypedArray()

            AlertDialog.Builder(this)
                .setTitle("Select Printer")
                .setItems(names) { _, which ->
                    val device = devices[which]
                    phomemoPrinter.connect(device.address) { success, error ->
                        runOnUiThread {
                            if (success) {
                                // Auto-save the printer
                                val prefs = getSharedPreferences("config", Context.MODE_PRIVATE)
                                // apply() writes to disk in the background. The saved address is
                                // what onCreate reads at the next launch for auto-reconnect.
                                prefs.edit()
                                    .putString("printerAddress", device.address)
                                    .putString("printerName", device.name)
                                    .apply()
                            }
                            val json = JSONObject().apply {
                                put("success", success)
                                put("error", error ?: "")
                                put("name", device.name ?: "")
                            }
                            webView.evaluateJavascript("window.AndroidPrinterConnectResult(${json})", null)
                        }
                    }
                }
                .setNegativeButton("Cancel") { _, _ ->
                    val json = JSONObject().apply {
                        put("success", false)
                        put("error", "Cancelled")
                    }
                    webView.evaluateJavascript("window.AndroidPrinterConnectResult(${json})", null)
                }
                .show()
        }
    }

    //---------------------------------------
    // UI Dialogs
    //---------------------------------------

    private fun showSetupDialog() {
        // A dialog that cannot be dismissed without saving. It stores whatever is typed, including
        // an empty string, as startUrl and loads it immediately.
        val input = EditText(this)
        input.hint = "Enter Start URL (e.g., https://app.example.com)"
        input.setText("https://portal.example/account/login")

        // If package info cannot be read, the dialog shows "Unknown" instead of failing.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            "Unknown"
        }

        AlertDialog.Builder(this)
            .setTitle("First-Time Setup")
            .setMessage("Enter the URL for your application\n\nVersion: $version")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("Save") { _, _ ->
                val newUrl = input.text.toString()
                val prefs = getSharedPreferences("config", Context.MODE_PRIVATE)
                prefs.edit {
                    putString("startUrl", newUrl)
                }
                webView.loadUrl(newUrl)
            }
            .show()
    }

    // The field takes digits only and masks them. The entered text is compared with a fixed string
    // in the code: a match opens the admin panel, and anything else shows a toast and closes the
    // dialog.
    private fun showUnlockDialog() {
        val pinInput = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Enter Admin PIN"
        }

        AlertDialog.Builder(this)
            .setTitle("Admin Access")
            .setView(pinInput)
            .setCancelable(true)
            .setPositiveButton("Enter") { _, _ ->
                val entered = pinInput.text.toString()
                if (entered == "ADMIN_PIN_PLACEHOLDER") {
                    showAdminPanel()
                } else {
                    Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showAdminPanel() {
        // Fills the fields from preferences with the same defaults used elsewhere (start URL, zoom
        // 170, empty credentials), so an unsaved value appears exactly as the app would use it.
        val view = layoutInflater.inflate(R.layout.admin_panel, null)
        val prefs = getSharedPreferences("config", Context.MODE_PRIVATE)

        val etUrl = view.findViewById<EditText>(R.id.inputUrl)
        val etProduct = view.findViewById<EditText>(R.id.inputProductName)
        val etZoom = view.findViewById<EditText>(R.id.inputZoom)
        val etEmail = view.findViewById<EditText>(R.id.inputEmail)
        val etPassword = view.findViewById<EditText>(R.id.inputPassword)

        etUrl.setText(prefs.getString("startUrl", "https://portal.example/account/login"))
        etProduct.setText(prefs.getString("productName", "DemoProduct"))
        etZoom.setText(prefs.getInt("zoomPercent", 170).toString())
        etEmail.setText(prefs.getString("email", ""))
        etPassword.setText(prefs.getString("password", ""))

        val tvPrinterStatus = view.findViewById<TextView>(R.id.tvPrinterStatus)
        val btnScanPrinter = view.findViewById<Button>(R.id.btnScanPrinter)

        // Show current printer status
        val statusJson = JSONObject(phomemoPrinter.getStatus())
        if (statusJson.getBoolean("connected")) {
            tvPrinterStatus.text = "Printer: ${statusJson.getString("name")}"
        } else {
            tvPrinterStatus.text = "Printer: Not connected"
        }

        val tvVersion = view.findViewById<TextView>(R.id.tvVersion)
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            "Unknown"
        }
        tvVersion.text = "Version: $version"

        // Not cancelable, so only the panel's own buttons can close it.
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()

        // Scan for printers button
        btnScanPrinter.setOnClickListener {
            tvPrinterStatus.text = "Scanning..."
            btnScanPrinter.isEnabled = false
            phomemoPrinter.startScan { devices ->
                runOnUiThread {
                    btnScanPrinter.isEnabled = true
                    if (devices.isEmpty()) {
                        tvPrinterStatus.text = "No printers found"
                    } else {
                        val names = devices.map { "${it.name ?: "Unknown"} (${it.address})" }.toTypedArray()
                        AlertDialog.Builder(this)
                            .setTitle("Select Printer")
                            .setItems(names) { _, which ->
                                val device = devices[which]
                                tvPrinterStatus.text = "Connecting..."
                                phomemoPrinter.connect(device.address) { success, error ->
                                    runOnUiThread {
                                        if (success) {
                                            tvPrinterStatus.text = "Printer: ${device.name}"
                                            // Auto-save the connected printer
                                            prefs.edit()
                                                .putString("printerAddress", device.address)
                                                .putString("printerName", device.name)
                                                .apply()
                                        } else {
                                            tvPrinterStatus.text = "Connection failed: $error"
                                        }
                                    }
                                }
                            }
                            .show()
                    }
                }
            }
        }

        view.findViewById<Button>(R.id.btnSaveAndLaunch).setOnClickListener {
            // Bad or out-of-range input is forced into range. "20" becomes 50, "450" becomes 300,
            // and "abc" or an empty field becomes 170.
            val zoom = etZoom.text.toString().toIntOrNull()?.coerceIn(50, 300) ?: 170
            val newEmail = etEmail.text.toString()
            val newPass = etPassword.text.toString()
            prefs.edit {
                putString("startUrl", etUrl.text.toString())
                putString("productName", etProduct.text.toString())
                putString("email", newEmail)
                putString("password", newPass)
                putInt("zoomPercent", zoom)
            }
            // Clear stale sessions only if login credentials were removed.
            if (newEmail.isEmpty() || newPass.isEmpty()) {
                CookieManager.getInstance().removeAllCookies(null)
                webView.clearCache(true)
                webView.clearFormData()
                webView.clearHistory()
            }
            // The new scale is set before loadUrl so the reloaded page opens at the saved zoom.
            webView.setInitialScale(zoom)
            webView.loadUrl(etUrl.text.toString())
            dialog.dismiss()
        }

        // Clears every key, including the printer address, so the next start uses defaults and
        // does not reconnect. The current WebView keeps its zoom until the next launch.
        view.findViewById<Button>(R.id.btnReset).setOnClickListener {
            prefs.edit { clear() }
            Toast.makeText(this, "Settings reset", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            webView.loadUrl("https://portal.example/account/login")
        }

        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        // Releases the recognizer and the printer itself, each in its own try so one failure
        // cannot stop the other, then finishes the task and removes it from recents.
        view.findViewById<Button>(R.id.btnExitApp).setOnClickListener {
            // Clean up resources and exit the app completely on Android
            try {
                speechRecognizer.destroy()
            } catch (e: Exception) {
                Log.e("MainActivity", "Error destroying speech recognizer: ${e.message}")
            }
            try {
                phomemoPrinter.disconnect()
            } catch (e: Exception) {
                Log.e("MainActivity", "Error disconnecting printer: ${e.message}")
            }
            // Ensure the entire app (not just the task) exits
            finishAndRemoveTask()
            // The 300 ms delay lets the finish begin before the process is killed. exitProcess is
            // reached only if killProcess has not already ended the process.
            Handler(Looper.getMainLooper()).postDelayed({
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(0)
            }, 300)
        }

        dialog.show()
    }

    //---------------------------------------
    // Lifecycle Methods
    //---------------------------------------

    private fun enterFullscreenMode() {
        // From API 30 the insets controller hides the status and navigation bars, and a swipe
        // brings them back only briefly. Older versions set the equivalent immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.hide(
                    android.view.WindowInsets.Type.statusBars() or
                    android.view.WindowInsets.Type.navigationBars()
                )
                controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can return after a dialog or a return from another app, so fullscreen is
        // reapplied whenever the window regains focus.
        if (hasFocus) enterFullscreenMode()
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume as well, covering returns where focus change alone may not
        // restore fullscreen.
        enterFullscreenMode()
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy. A failure, for example when the callback is already
        // unregistered, is only logged. Setting the field to null makes a second pass skip this
        // block.
        networkCallback?.let {
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.w("Network", "Failed to unregister network callback: ${e.message}")
            }
            networkCallback = null
        }
        phomemoPrinter.disconnect()
        try {
            speechRecognizer.destroy()
        } catch (_: Exception) {}
        super.onDestroy()
    }

    //---------------------------------------
    // Camera & Photo Methods
    //---------------------------------------

    /**
     * Initialize camera permission and result launchers.
     */
    private fun initCameraLaunchers() {
        // Permission request launcher for camera
        requestCameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // When permission is granted, the capture continues as if takePhoto had found it
                // already granted. When it is denied, the page's photo callback gets null and a
                // message.
                launchCamera()
            } else {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show()
                runOnUiThread {
                    webView.evaluateJavascript(
                        "${photoCallback}(null, 'Permission denied')",
                        null
                    )
                }
            }
        }

        // Photo capture result launcher
        takePictureLauncher = registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success: Boolean ->
            if (success && currentPhotoPath != null) {
                // currentPhotoPath was set by createImageFile just before launch; the camera app
                // wrote the full-size image there. success is false when the user backs out.
                val photoFile = File(currentPhotoPath!!)
                if (photoFile.exists()) {
                    try {
                        // Convert photo to base64
                        val bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
                        // The photo is decoded and re-encoded as JPEG at quality 85. If the file
                        // cannot be decoded, decodeFile yields null and compress throws, so the
                        // catch sends 'Error processing photo'.
                        val outputStream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                        // NO_WRAP keeps the base64 on one line, so it can go into a data URI
                        // without line breaks.
                        val base64Image = android.util.Base64.encodeToString(
                            outputStream.toByteArray(),
                            android.util.Base64.NO_WRAP
                        )
                        val dataUri = "data:image/jpeg;base64,$base64Image"

                        runOnUiThread {
                            // The page receives callback("data:image/jpeg;base64,...", null); the
                            // first argument is quoted, so the whole URI arrives as one JavaScript
                            // string.
                            val js = "${photoCallback}(${JSONObject.quote(dataUri)}, null)"
                            webView.evaluateJavascript(js, null)
                        }
                        Log.d("CAMERA", "Photo captured successfully: ${photoFile.absolutePath}")
                    } catch (e: Exception) {
                        Log.e("CAMERA", "Error processing photo", e)
                        runOnUiThread {
                            webView.evaluateJavascript(
                                "${photoCallback}(null, 'Error processing photo')",
                                null
                            )
                        }
                    }
                } else {
                    Log.e("CAMERA", "Photo file not found")
                    runOnUiThread {
                        webView.evaluateJavascript(
                            "${photoCallback}(null, 'Photo file not found')",
                            null
                        )
                    }
                }
            } else {
                Log.d("CAMERA", "Photo capture cancelled or failed")
                runOnUiThread {
                    webView.evaluateJavascript(
                        "${photoCallback}(null, 'Cancelled')",
                        null
                    )
                }
            }
        }

        // Gallery/storage picker launcher (photos and images)
        pickImageLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            if (uri == null) {
                // A null URI means the picker was closed without a choice.
                runOnUiThread {
                    webView.evaluateJavascript("${pickPhotoCallback}(null, 'Cancelled')", null)
                }
                return@registerForActivityResult
            }
            try {
                // Reads the whole item into memory; use closes the stream even on failure. If the
                // provider gives no stream, bytes is null and no callback is sent.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null) {
                    val base64 = android.util.Base64.encodeToString(
                        bytes,
                        android.util.Base64.NO_WRAP
                    )
                    // Unlike the camera path, the picked bytes are sent unchanged, labelled with
                    // the provider's MIME type, or image/jpeg if it reports none.
                    val mime = contentResolver.getType(uri) ?: "image/jpeg"
                    val dataUri = "data:$mime;base64,$base64"
                    runOnUiThread {
                        webView.evaluateJavascript("${pickPhotoCallback}(${JSONObject.quote(dataUri)}, null)", null)
                    }
                }
            } catch (e: Exception) {
                Log.e("GALLERY", "Error processing picked image", e)
                runOnUiThread {
                    webView.evaluateJavascript("${pickPhotoCallback}(null, 'Error processing image')", null)
                }
            }
        }
    }

    /**
     * Create a temporary file for the captured photo.
     */
    private fun createImageFile(): File {
        // The timestamp is only part of the prefix. createTempFile adds its own unique part, so
        // two captures in the same second still get different files. If getExternalFilesDir
        // returns null, createTempFile falls back to the system temp directory.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(
            "JPEG_${timeStamp}_",   // prefix
            ".jpg",                  // suffix
            storageDir              // directory
        ).apply {
            // Records the path for the TakePicture result handler and getLastPhotoPath; each
            // capture replaces the previous value.
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Launch the camera to capture a photo.
     */
    private fun launchCamera() {
        // FileProvider turns the file into a content URI the camera app can write to. The
        // authority must match a provider declared for this package, otherwise getUriForFile
        // throws and the catch reports 'Error launching camera'.
        try {
            val photoFile = createImageFile()
            val photoUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                photoFile
            )
            takePictureLauncher.launch(photoUri)
        } catch (e: Exception) {
            Log.e("CAMERA", "Error launching camera", e)
            Toast.makeText(this, "Error launching camera: ${e.message}", Toast.LENGTH_SHORT).show()
            runOnUiThread {
                webView.evaluateJavascript(
                    "${photoCallback}(null, 'Error launching camera')",
                    null
                )
            }
        }
    }

    /**
     * Called from JavaScript to trigger photo capture.
     * @param callbackName The name of the JS callback function to call with the result
     */
    @JavascriptInterface
    fun takePhoto(callbackName: String = "window.AndroidPhotoResult") {
        // The callback name is validated like startSpeech's. The permission check and launch run
        // on the UI thread; without CAMERA, the permission launcher starts the capture once
        // permission is granted.
        Log.d("CAMERA", "takePhoto called with callback=$callbackName")
        photoCallback = callbackName.takeIf { CALLBACK_NAME.matches(it) } ?: "window.AndroidPhotoResult"

        runOnUiThread {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchCamera()
            } else {
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * Called from JavaScript to pick a photo from gallery/storage.
     * @param callbackName JS callback to receive result
     */
    @JavascriptInterface
    fun pickPhoto(callbackName: String = "window.AndroidPhotoResult") {
        Log.d("GALLERY", "pickPhoto called with callback=$callbackName")
        // Validated with the same pattern as the other callback names and stored in its own field,
        // so it does not overwrite takePhoto's.
        pickPhotoCallback = callbackName.takeIf { CALLBACK_NAME.matches(it) } ?: "window.AndroidPhotoResult"
        runOnUiThread {
            pickImageLauncher.launch("image/*")
        }
    }

    /**
     * Get the current photo file path (for debugging/reference).
     */
    @JavascriptInterface
    fun getLastPhotoPath(): String? {
        // Returns the absolute path of the most recently created capture file, or null if no
        // capture has been started since the activity was created.
        return currentPhotoPath
    }
}
