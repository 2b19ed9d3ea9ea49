/*
 * Robolectric tests of MainActivity as a kiosk WebView host. They cover the start URL and zoom,
 * credential filling on login pages, the offline overlay, the PIN-guarded admin panel, speech,
 * photo capture and picking, the keyboard and printing. Each test builds the activity with launch,
 * then drives the WebViewClient, dialogs, shadows and activity methods directly. Results are read
 * back from the last JavaScript evaluated in the WebView. Zoom and the print job name come from
 * the RecordingWebView shadow registered in @Config. Settings live in the config preferences,
 * which tests write before launch.
 */
package com.velnovex.consumer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looked up fresh on each use, so edits made before launch are the ones the activity reads.
     */
    private val prefs get() = app.getSharedPreferences("config", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * The most recent script passed to evaluateJavascript. Tests evaluate "reset" to overwrite it
     * before checking for a new call.
     */
    private val lastJs get() = shadowOf(webView).lastEvaluatedJavascript
    /**
     * The zoom percent recorded by the RecordingWebView shadow.
     */
    private val zoom get() = Shadow.extract<RecordingWebView>(webView).zoom

    private fun launch() {
        // FileProvider caches its roots across tests, while Robolectric gives each test new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // setup runs create, start and resume, so the page is loaded and permissions are requested
        // before the test looks.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView is found as the first child of the content view.
        webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    /**
     * Types the PIN into the newest dialog, which must be the Admin Access prompt, then confirms
     * it. Returns whatever dialog is newest afterwards: the panel for the right PIN, something
     * without its fields otherwise.
     */
    private fun unlock(pin: String): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Admin Access", shadowOf(dialog).title)
        (shadowOf(dialog).view as EditText).setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Opens the admin panel directly and passes the PIN prompt with the correct PIN.
     */
    private fun panel(): AlertDialog {
        activity.openAdminPanel()
        ShadowLooper.idleMainLooper()
        return unlock("ADMIN_PIN_PLACEHOLDER")
    }

    /**
     * A fake GET to the login path. Only isForMainFrame varies, and it decides whether an error
     * shows the overlay.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://portal.example/account/login")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Without saved settings the default start URL and 170 percent zoom apply. Saved startUrl and
     * zoomPercent override them on the next launch.
     */
    @Test
    fun startLoadsSavedUrlAndZoomOrDefaultsAndAsksPermissions() {
        launch()
        assertEquals("https://portal.example/account/login", shadowOf(webView).lastLoadedUrl)
        assertEquals(170, zoom)
        // Speech, camera, gallery and Bluetooth permissions are all requested at start.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)))

        prefs.edit().putString("startUrl", "https://kiosk.example/home").putInt("zoomPercent", 120).commit()
        launch()
        assertEquals("https://kiosk.example/home", shadowOf(webView).lastLoadedUrl)
        assertEquals(120, zoom)
    }

    @Test
    fun loginPagesAreFilledWithSavedCredentials() {
        // The password contains a double quote, to check that it is escaped inside the injected
        // script.
        prefs.edit().putString("email", "kiosk@shop.example").putString("password", "s3cret\"").commit()
        launch()
        val client = shadowOf(webView).webViewClient
        // Neither a non-login path on the portal nor a login path on another host triggers the
        // fill.
        client.onPageFinished(webView, "https://portal.example/home")
        client.onPageFinished(webView, "https://other.example/account/login")
        assertNull(lastJs)
        // Matching ignores case and accepts any path ending in login on the portal host, query
        // included.
        for (url in listOf("https://portal.example/Account/Login", "https://portal.example/kiosk/login?next=1")) {
            webView.evaluateJavascript("reset", null)
            client.onPageFinished(webView, url)
            assertTrue(lastJs.contains("e.value = \"kiosk@shop.example\";"))
            assertTrue(lastJs.contains("p.value = \"s3cret\\\"\";"))
        }
    }

    @Test
    fun offlineOverlayFollowsErrorsAndNetworkAndSslErrorsCancel() {
        // Subresource errors are ignored. Main-frame load errors, main-frame HTTP errors and a
        // lost network all call showOfflineOverlay.
        val show = "if(window.showOfflineOverlay) window.showOfflineOverlay()"
        launch()
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(webView, request(false), error)
        assertNull(lastJs)
        client.onReceivedError(webView, request(true), error)
        assertEquals(show, lastJs)
        webView.evaluateJavascript("reset", null)
        client.onReceivedHttpError(webView, request(true), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        assertEquals(show, lastJs)

        // single() also checks that the activity registered exactly one network callback.
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        webView.evaluateJavascript("reset", null)
        network.onLost(ShadowNetwork.newInstance(1))
        assertEquals(show, lastJs)
        // A regained network hides the overlay and reloads the page once.
        network.onAvailable(ShadowNetwork.newInstance(1))
        assertEquals("if(window.hideOfflineOverlay) window.hideOfflineOverlay()", lastJs)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        var cancelled = false
        // SSL errors are cancelled, never allowed to proceed.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://portal.example"))
        assertTrue(cancelled)
    }

    @Test
    fun fiveQuickTapsInTheTopLeftCornerOpenTheAdminPanelBehindThePin() {
        launch()
        // Each tap is a bare ACTION_DOWN at (x, x). Five taps at 200 open nothing, and five at 10
        // open the PIN prompt.
        val tap = { x: Float -> webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, x, 0)) }
        repeat(5) { tap(200f) }
        ShadowLooper.idleMainLooper()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        repeat(5) { tap(10f) }
        ShadowLooper.idleMainLooper()
        // A wrong PIN does not show the panel, so the taps are repeated before trying the right
        // one.
        assertNull(unlock("1234").findViewById(R.id.inputUrl))
        repeat(5) { tap(10f) }
        ShadowLooper.idleMainLooper()
        assertTrue(unlock("ADMIN_PIN_PLACEHOLDER").findViewById<EditText>(R.id.inputUrl).isShown)
    }

    @Test
    fun adminPanelSaveAndLaunchKeepsZoomInRangeAndClearsSessionWithoutCredentials() {
        launch()
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://portal.example", "session=1")
        // Typed zoom is kept within 50 to 300, and a non-number falls back to 170: 999 keeps 300,
        // 20 keeps 50, abc keeps 170.
        for ((typed, kept) in listOf("999" to 300, "20" to 50, "abc" to 170)) {
            val dialog = panel()
            dialog.findViewById<EditText>(R.id.inputUrl).setText("https://kiosk.example/start")
            dialog.findViewById<EditText>(R.id.inputZoom).setText(typed)
            dialog.findViewById<EditText>(R.id.inputEmail).setText("kiosk@shop.example")
            dialog.findViewById<EditText>(R.id.inputPassword).setText("pw")
            dialog.findViewById<Button>(R.id.btnSaveAndLaunch).performClick()
            // The clamped zoom is both saved and applied to the WebView, and the panel closes.
            assertEquals(kept, prefs.getInt("zoomPercent", 0))
            assertEquals(kept, zoom)
            assertFalse(dialog.isShowing)
        }
        // Saving with credentials loads the new URL and leaves cookies and the cache in place.
        assertEquals("https://kiosk.example/start", shadowOf(webView).lastLoadedUrl)
        assertEquals("session=1", cookies.getCookie("https://portal.example"))
        assertFalse(shadowOf(webView).wasClearCacheCalled())

        val dialog = panel()
        // Saving with an empty password clears cookies and the WebView cache.
        dialog.findViewById<EditText>(R.id.inputPassword).setText("")
        dialog.findViewById<Button>(R.id.btnSaveAndLaunch).performClick()
        assertNull(cookies.getCookie("https://portal.example"))
        assertTrue(shadowOf(webView).wasClearCacheCalled())
    }

    @Test
    fun adminPanelShowsSettingsAndCancelsResetsAndExits() {
        // The panel fields start from saved settings.
        prefs.edit().putString("startUrl", "https://kiosk.example/home").commit()
        launch()
        var dialog = panel()
        assertEquals("https://kiosk.example/home", dialog.findViewById<EditText>(R.id.inputUrl).text.toString())
        assertEquals("Version: 1.0", dialog.findViewById<TextView>(R.id.tvVersion).text)
        assertEquals("Printer: Not connected", dialog.findViewById<TextView>(R.id.tvPrinterStatus).text)
        dialog.findViewById<EditText>(R.id.inputUrl).setText("https://elsewhere.example")
        // Cancel discards edits, so the saved URL is unchanged.
        dialog.findViewById<Button>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("https://kiosk.example/home", prefs.getString("startUrl", null))

        dialog = panel()
        // Reset empties every preference and loads the default start URL.
        dialog.findViewById<Button>(R.id.btnReset).performClick()
        assertTrue(prefs.all.isEmpty())
        assertEquals("https://portal.example/account/login", shadowOf(webView).lastLoadedUrl)
        assertFalse(dialog.isShowing)

        // Exit: the looper is not idled past its 300 ms delay, which would end the process.
        panel().findViewById<Button>(R.id.btnExitApp).performClick()
        // Exit finishes the activity and destroys the speech recognizer.
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
    }

    @Test
    fun speechResultAndErrorReachThePage() {
        launch()
        // A bare function name is called with the recognized text as a JSON string.
        activity.startSpeech("window.onSpeech")
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("two apples"))
        })
        assertEquals("window.onSpeech(\"two apples\")", lastJs)
        // Errors go to AndroidSpeechError with the SpeechRecognizer code, here ERROR_NO_MATCH.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("window.AndroidSpeechError(7)", lastJs)
        // A callback that is not a bare name, here one with parentheses, falls back to
        // window.AndroidSpeechResult.
        activity.startSpeech("onSpeech(1)")
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("pears"))
        })
        assertEquals("window.AndroidSpeechResult(\"pears\")", lastJs)
        // A page's call comes on the bridge thread; the recognizer takes it only on the main thread.
        ShadowLooper.idleMainLooper()
        // The looper was idle before this call, so pending work afterwards shows that stopSpeech
        // posted its work rather than running it.
        Thread { activity.stopSpeech() }.apply { start(); join() }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
    }

    @Test
    fun takePhotoHandsBackJpegOrCancel() {
        // Camera permission is granted up front, so takePhoto launches the capture intent
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch()
        activity.takePhoto("window.onPhoto")
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // Writes a small JPEG to the path the activity handed to the capture intent, as a camera
        // app would.
        File(activity.getLastPhotoPath()!!).outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        // The result is a JPEG data URI. Its slash appears escaped, as in a JSON-quoted string.
        assertTrue(lastJs.startsWith("window.onPhoto(\"data:image\\/jpeg;base64,"))

        activity.takePhoto("window.onPhoto")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // On cancel the callback gets null and a reason.
        assertEquals("window.onPhoto(null, 'Cancelled')", lastJs)
    }

    @Test
    fun takePhotoWithCameraDeniedIsReported() {
        // Without camera permission, takePhoto asks only for CAMERA and reports a denial through
        // the callback.
        launch()
        activity.takePhoto("window.onPhoto")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("window.onPhoto(null, 'Permission denied')", lastJs)
    }

    @Test
    fun pickPhotoHandsBackDataUriWithItsTypeOrCancel() {
        launch()
        // The file is written under the app's pictures folder and served through FileProvider, so
        // the activity reads it by content URI.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "label.png")
        file.writeBytes(byteArrayOf(1, 2, 3))
        val uri = FileProvider.getUriForFile(activity, "com.velnovex.consumer.fileprovider", file)
        activity.pickPhoto("window.onPick")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The data URI carries the file's image/png type and its base64 bytes, with null as the
        // second argument on success.
        assertEquals("window.onPick(\"data:image\\/png;base64,AQID\", null)", lastJs)

        activity.pickPhoto("window.onPick")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("window.onPick(null, 'Cancelled')", lastJs)
    }

    @Test
    fun hideKeyboardAndTriggerPrint() {
        launch()
        val imm = activity.getSystemService(InputMethodManager::class.java)
        imm.showSoftInput(webView, 0)
        activity.hideKeyboard()
        ShadowLooper.idleMainLooper()
        assertFalse(shadowOf(imm).isSoftInputVisible)
        activity.triggerPrint()
        // triggerPrint starts a print job whose name the shadow records.
        assertEquals("Acme Report", Shadow.extract<RecordingWebView>(webView).printJobName)
    }
}
