/*
 * Robolectric routes WebView's setInitialScale and createPrintDocumentAdapter calls here, so a
 * test can read the recorded values afterwards; the fields keep only the latest call.
 */
package com.velnovex.consumer

import android.print.PrintDocumentAdapter
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// Robolectric's WebView shadow, also keeping the zoom and the print job that MainActivity hands the WebView.
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Stays 0 until setInitialScale runs.
     */
    var zoom = 0
    var printJobName: String? = null

    @Implementation
    protected fun setInitialScale(scale: Int) {
        zoom = scale
    }

    @Implementation
    protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter? {
        printJobName = documentName
        // The caller always receives no adapter, so nothing is printed.
        return null
    }
}
