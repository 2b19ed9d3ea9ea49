/*
 * The test makes no assertions: it fails only if building the activity throws or the cast below
 * fails.
 */
package com.velnovex.consumer

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: Robolectric, the host here, creates MainActivity (create, start, resume); prints what the WebView loaded.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        // Takes the first child of the content root; any other view there throws
        // ClassCastException.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        println("MainActivity loaded: ${shadowOf(webView).lastLoadedUrl}")
    }
}
