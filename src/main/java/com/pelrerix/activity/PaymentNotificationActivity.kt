/*
 * Opens a payment page from the URL in the "url" extra and turns its navigation into an outcome,
 * keeping no view fields: each step looks its views up by id in R.layout.payment. onCreate stores
 * the URL and calls initiatePayment, which loads it, enables JavaScript and installs a
 * WebViewClient. That client reloads intent URLs through their browser fallback. It sends
 * success_direct.php navigations to openSuccessView, which only triggers the Back action. It sends
 * paymentfailed.php navigations or main-frame load errors to openFailedView, which logs a Flurry
 * failure event and replaces the WebView with the failure layout.
 */
package com.pelrerix.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.flurry.android.FlurryAgent
import com.pelrerix.R
import java.net.URISyntaxException

/* call this when redirecting to payment from Notification - call with URL string */
class PaymentNotificationActivity : BaseActivity() {

    /**
     * Only set in onCreate, from the "url" extra.
     */
    private var paymentURL: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun initiatePayment() {
        // Copied to a local so the null check below smart-casts the value for loadUrl.
        val paymentURL = this.paymentURL

        if (paymentURL != null) {
            val mWebView = findViewById<WebView>(R.id.payment_webview)
            mWebView?.loadUrl(paymentURL)
        }

        // Both lookups use the same id, so the client is installed on the WebView that is loading
        // the page.
        val webView = findViewById<WebView>(R.id.payment_webview)
        webView?.settings?.javaScriptEnabled = true

        webView!!.webViewClient = object : WebViewClient() {
            var currentUrl: String? = null

            override fun onPageFinished(view: WebView,
                                        url: String) {
                super.onPageFinished(view, url)
                // The progress bar is fetched on every callback; the safe call skips the change if
                // the layout has none.
                val progressBar = findViewById<ProgressBar>(R.id.payment_progress_bar)
                progressBar?.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView,
                                       url: String,
                                       favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val progressBar = findViewById<ProgressBar>(R.id.payment_progress_bar)
                progressBar?.visibility = View.VISIBLE
            }

            override fun onReceivedError(view: WebView,
                                         request: WebResourceRequest,
                                         error: WebResourceError) {

                super.onReceivedError(view, request, error)
                val progressBar = findViewById<ProgressBar>(R.id.payment_progress_bar)
                progressBar?.visibility = View.GONE
                // Only the page itself failing fails the payment, not an image or script of it.
                if (request.isForMainFrame) openFailedView()
            }

            // Checks run in order: intent fallback, then success, then failure, then the default;
            // returning false lets the WebView keep loading the page while the outcome view is
            // shown.
            override fun shouldOverrideUrlLoading(view: WebView,
                                                  url: String): Boolean {
                currentUrl = url
                    if (url.startsWith("intent")) { // Intent URL: load its browser fallback in the same webview
                        val intent: Intent // That's an intent string lets get it parsed
                        try {
                            intent = Intent.parseUri(
                                      url,
                                      Intent.URI_INTENT_SCHEME)

                            // Try to get the fallback url string.
                            // Notice that this string has been configured in the intent Url
                            val fallbackUrl = intent.getStringExtra(
                                      "browser_fallback_url")
                            if (fallbackUrl != null) { // If it exists then load using the same webview
                                // The fallback load is a new navigation, so it comes back through
                                // this method.
                                findViewById<WebView>(R.id.payment_webview).loadUrl(fallbackUrl)
                                // Returning true stops the webview from loading the intent url itself
                                return true
                            }
                        } catch (e: URISyntaxException) {
                            // Not a valid intent URI; fall through to the checks below
                        }
                    }
                    if (url.contains("success_direct.php")) {
                        val map: MutableMap<String, String> =
                                  HashMap()
                        // Splits the whole URL on "&" and each piece on "="; a piece with no value
                        // maps to "" and a repeated name keeps its last value.
                        val pairs = url.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (pairs.isNotEmpty()) {
                            for (pair in pairs) {
                                val param = pair.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                map[param[0]] = param.getOrElse(1) { "" }
                            }
                        }
                        openSuccessView(map["txnid"])
                        return false
                    }
                    // Checked after the success test, so a URL containing both names counts as
                    // success.
                    if (url.contains("paymentfailed.php")) {
                        openFailedView()
                        return false
                    }
                    return super.shouldOverrideUrlLoading(view,
                              url)
            }
        }
    }

    /**
     * Logs a Flurry "Payment" event marked Online/Failed, then hides the WebView and shows the
     * failure layout, looking both up by id on each call.
     */
    private fun openFailedView() {

        val paymentDetails: MutableMap<String, String> = HashMap()
        paymentDetails["PaymentMode"] = "Online"
        paymentDetails["PaymentStatus"] = "Failed"
        FlurryAgent.logEvent("Payment", paymentDetails)

        val webView = findViewById<WebView>(R.id.payment_webview)
        webView!!.visibility = View.GONE

        val failedView = findViewById<RelativeLayout>(R.id.payment_failed_view)
        failedView!!.visibility = View.VISIBLE
    }

    /**
     * No Flurry event is logged and no result is returned; the transaction id is not passed on.
     */
    private fun openSuccessView(transactionId: String?) {
        onBackPressed()
    }

    /**
     * Without extras nothing loads and no outcome view shows; a missing "url" extra shows the
     * failure view straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment)
        title = getString(R.string.app_payment)

        val extras = intent.extras
        if (extras != null) {
            paymentURL = extras.getString("url")
            if (paymentURL != null)
                initiatePayment()
            else
                openFailedView()
        }
    }
}
