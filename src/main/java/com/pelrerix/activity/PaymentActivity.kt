/*
 * Shows an online payment page in a WebView and turns the page's navigation into a payment
 * outcome. onCreate binds the views and reads the booking extras into fields, then initiatePayment
 * loads either the passed-in URL (when from equals Constant.PAYMENT_LINK_NOTI) or
 * URLConfig.paymentURL plus the booking id, and installs a WebViewClient. That client sends
 * success_direct.php navigations to openSuccessView, which logs a Flurry event and hands the
 * booking fields and txnid to SuccessActivity before finishing. It sends paymentfailed.php
 * navigations or main-frame load errors to openFailedView, which hides the WebView and shows the
 * failure layout.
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
import com.pelrerix.misc.Constant
import com.pelrerix.misc.URLConfig
import java.net.URISyntaxException

class PaymentActivity : BaseActivity() {

    private var webView: WebView? = null
    /**
     * Value of the "207" extra; it is compared with Constant.PAYMENT_LINK_NOTI to pick the URL
     * source and is passed on to SuccessActivity under the same key.
     */
    private var from: String? = null
    private var bookingDetails: String? = null
    private var bookingID: String? = null
    /**
     * The "url" extra; it is only loaded when from matches Constant.PAYMENT_LINK_NOTI.
     */
    private var bookingUrl: String? = null
    /**
     * Shown when a page starts and hidden when it finishes or fails; the null checks skip it if
     * the layout has no such view.
     */
    private var progressBar: ProgressBar? = null

    private var paymentFailedView: RelativeLayout? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun initiatePayment() {
        val paymentURL: String?
        var url: String?
        if (URLConfig.paymentURL == null) {
            URLConfig.getInstance().configureURL()
        }

        // On the notification path the whole URL comes from the "url" extra; if that is null
        // nothing loads, but the client below is still installed.
        if (from == Constant.PAYMENT_LINK_NOTI) {
            url = bookingUrl
            if (url != null) webView?.loadUrl(url)
        } else {
            // Example: a base ending in "pay.php?" and bookingID "42" give "pay.php?bid=42", so
            // the base must already end in "?" or "&".
            paymentURL = URLConfig.paymentURL + "bid=" + bookingID
            webView?.loadUrl(paymentURL)
        }

        webView?.settings?.javaScriptEnabled = true

        webView!!.webViewClient = object : WebViewClient() {
            // Only written by shouldOverrideUrlLoading and never read in this class.
            var currentUrl: String? = null

            override fun onPageFinished(view: WebView,
                                        url: String) {
                super.onPageFinished(view, url)
                if (progressBar != null) {
                    progressBar!!.visibility = View.GONE
                }
            }

            override fun onPageStarted(view: WebView,
                                       url: String,
                                       favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (progressBar != null) {
                    progressBar!!.visibility = View.VISIBLE
                }
            }

            override fun onReceivedError(view: WebView,
                                         request: WebResourceRequest,
                                         error: WebResourceError) {

                super.onReceivedError(view, request, error)
                if (progressBar != null) {
                    progressBar!!.visibility = View.GONE
                }
                // Only the page itself failing fails the payment, not an image or script of it.
                if (request.isForMainFrame) openFailedView()
            }

            // Checks run in a fixed order: intent fallback, then success, then failure, then the
            // default; returning false lets the WebView keep loading the page while the outcome
            // view is shown.
            override fun shouldOverrideUrlLoading(view: WebView,
                                                  url: String): Boolean {
                currentUrl = url
                if (url.startsWith("intent")) {// Intent URL: load its browser fallback in the same webview
                    val intent: Intent // That's an intent string lets get it parsed
                    try {
                        // URI_INTENT_SCHEME parsing turns the extras encoded in the intent: URI
                        // into Intent extras, which is where browser_fallback_url is read from.
                        intent = Intent.parseUri(
                                  url,
                                  Intent.URI_INTENT_SCHEME)

                        // Try to get the fallback url string.
                        // Notice that this string has been configured in the intent Url
                        val fallbackUrl = intent.getStringExtra(
                                  "browser_fallback_url")
                        if (fallbackUrl != null) {// If it exists then load using the same webview
                            // The fallback load is a new navigation, so it passes through this
                            // method again.
                            findViewById<WebView>(R.id.payment_webview).loadUrl(fallbackUrl)

                            // Returning true stops the webview from loading the intent url itself
                            return true
                        }
                    } catch (e: URISyntaxException) {
                        // Not a valid intent URI; fall through to the checks below
                    }

                }
                // Example: "success_direct.php?txnid=T1&status=ok" gives {txnid=T1, status=ok} and
                // openSuccessView gets "T1"; without a txnid parameter it gets null.
                if (url.contains("success_direct.php")) {
                    val map: MutableMap<String, String> =
                              HashMap()
                    // The query's parameters, after the "?"; one without a value maps to "".
                    val pairs = url.substringAfter('?').split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A URL ending in "?" splits to no pairs, so the map stays empty.
                    if (pairs.isNotEmpty()) {
                        for (pair in pairs) {
                            var param = pair.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            // A repeated name keeps its last value.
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
     * Needs onCreate to have bound webView and paymentFailedView first. It is reached from
     * onCreate without a booking id, from main-frame errors and from the failure URL.
     */
    private fun openFailedView() {

        val paymentDetails: MutableMap<String, String> = HashMap()
        paymentDetails["PaymentMode"] = "Online"
        paymentDetails["PaymentStatus"] = "Failed"
        FlurryAgent.logEvent("Payment", paymentDetails)

        webView!!.visibility = View.GONE
        paymentFailedView!!.visibility = View.VISIBLE
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing SuccessActivity in the task, and
     * finish() removes this screen so Back does not return to the payment page.
     */
    private fun openSuccessView(transactionId: String?) {

        val paymentDetails: MutableMap<String, String> = HashMap()
        paymentDetails["PaymentMode"] = "Online"
        paymentDetails["PaymentStatus"] = "Success"
        FlurryAgent.logEvent("Payment", paymentDetails)

        val bookingIntent = Intent(this, SuccessActivity::class.java)
        bookingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        bookingIntent.putExtra("booking_details", bookingDetails)
        bookingIntent.putExtra("booking_id", bookingID)
        bookingIntent.putExtra("207", from)
        bookingIntent.putExtra("transaction_id", transactionId)
        startActivity(bookingIntent)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        finish()
    }

    /**
     * Views are bound before extras are read because initiatePayment and openFailedView use them.
     * Without extras nothing loads and no outcome shows. With extras but no booking_id the failure
     * view shows at once, even on the notification path that only needs "url".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment)

        webView = findViewById(R.id.payment_webview)
        paymentFailedView = findViewById(R.id.payment_failed_view)
        progressBar = findViewById(R.id.payment_progress_bar)

        val extras = intent.extras
        if (extras != null) {
            from = extras.getString("207")
            bookingDetails = extras.getString("booking_details")
            bookingID = extras.getString("booking_id")
            bookingUrl = extras.getString("url")

            if (bookingID != null)
                initiatePayment()
            else
                openFailedView()
        }

    }
}
