package com.pelrerix

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ReplacementServer

/**
 * What the tests share: a fresh replacement server on the port of the app's server_address setting for each test,
 * running the main looper while the app's calls are answered on background threads, and following the screens
 * that the app starts.
 */
abstract class AppTestBase {
    protected lateinit var server: ReplacementServer
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // a device always has an ANDROID_ID (the app's device id); Robolectric's has none
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c2d3e4a5b6c7d")
        server = ReplacementServer()
        server.start(Uri.parse(app.getString(R.string.server_address)).port)
    }

    @After
    fun stopServer() {
        server.stop()
        ReplacementServer.paymentsSucceed = false
    }

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 30000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for [ms] of real time (timers of the app run on their own threads). */
    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs [steps]; an exception that reaches the main thread's uncaught-exception handler (on a device it ends the app,
     * e.g. one thrown in a reply's callback) fails the test.
     */
    fun withoutCrash(steps: () -> Unit) {
        val crashes = ArrayList<Throwable>()
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            steps()
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) }
    }

    /**
     * Does [leave] while the server holds back its replies to what [open] asked for (as a slow network does), lets
     * them come, and fails if their callbacks crash the app.
     */
    fun leaveBeforeTheReply(open: () -> Unit, leave: () -> Unit) = withoutCrash {
        synchronized(server.store()) {
            open()
            leave()
        }
        idleFor(3000)
    }

    /** The next activity the app started, waiting for it. */
    fun nextStarted(timeoutMs: Long = 30000): Intent {
        var intent: Intent? = null
        waitUntil(timeoutMs, "a started activity") { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Creates, starts and resumes the activity that [intent] names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /** The texts a person sees on the screen: the title, then every shown text and hint, top to bottom. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        activity.title?.toString()?.takeIf { it.isNotBlank() }?.let { texts.add(it) }
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) {
                val t = v.text?.toString().orEmpty()
                if (t.isNotBlank()) texts.add(t) else if (v is EditText && !v.hint.isNullOrBlank()) texts.add("[" + v.hint + "]")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /** The WebView telling [client] that a script or image of its page, at [url], could not be loaded. */
    fun failedResource(client: WebViewClient, web: WebView, url: String) = client.onReceivedError(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }, object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })
}
