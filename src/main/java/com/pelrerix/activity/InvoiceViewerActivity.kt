/*
 * Shows an invoice whose URL comes from the launching intent's extras inside a WebView, loading it
 * through an embedded online document viewer, and lets the user share that URL as plain text. The
 * URL is read once in onCreate, and each onResume loads it again while a progress dialog is shown.
 * The WebView client hides that dialog when a page finishes or a load error is reported.
 */
package com.pelrerix.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RadioGroup

import com.pelrerix.R
import com.pelrerix.misc.KAProgressDialog

import java.io.File
import java.net.URLEncoder

class InvoiceViewerActivity : BaseActivity() {

    private var webView: WebView? = null
    /**
     * Stays null when the intent has no extras or no invoice_url string, and then onResume loads
     * nothing.
     */
    private var invoiceUrl: String? = null
    private var invoiceFile: File? = null
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.report_viewer)

        progressDialog = KAProgressDialog.progressDialog(this)
        webView = findViewById(R.id.report_viewer_web_view)

        val smartToggle = findViewById<RadioGroup>(R.id.smart_toggle)
        // Hides the toggle from the shared layout, which this screen does not use.
        smartToggle.visibility = View.GONE

        title = resources.getString(R.string.invoice)

        val bundle = intent.extras
        if (bundle != null) {
            invoiceUrl = bundle.getString("invoice_url")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the activity reloads the invoice and shows the
        // progress dialog again.
        if (invoiceUrl != null) {
            showReport()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        val itemReload = menu.findItem(R.id.menu_item_reload)
        // The menu resource is shared, so reload is hidden and share is the item handled here.
        itemReload.isVisible = false

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_share) {
            sendInvoiceURL()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Deletes the local invoice file if one is set and exists; any failure while deleting is
     * swallowed so teardown still reaches super.onDestroy.
     */
    override fun onDestroy() {

        try {
            if (invoiceFile != null && invoiceFile!!.exists()) {
                invoiceFile!!.delete()
            }
        } catch (ignored: Exception) {
        }

        super.onDestroy()
    }

    /**
     * Hands the invoice URL, not a file, to a chooser as plain text; if no activity can take it,
     * the exception is only logged.
     */
    private fun sendInvoiceURL() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra(Intent.EXTRA_SUBJECT, "Invoice")
            intent.putExtra(Intent.EXTRA_TEXT, invoiceUrl)
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebClient() {
        val webSettings = webView?.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.allowFileAccess = false

        // The two file-URL access settings exist from API 16 on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings?.allowFileAccessFromFileURLs = false
            webSettings?.allowUniversalAccessFromFileURLs = false
        }

        webSettings?.builtInZoomControls = true

        val webClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                progressbarVisibility(false)
            }

            // This overload is called only on API 23 and later; it hides the dialog so it does not
            // stay up after a failed load.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                progressbarVisibility(false)
            }
        }
        webView?.webViewClient = webClient
    }

    private fun showReport() {
        progressbarVisibility(true)
        // Percent-encodes the invoice URL as UTF-8 so its own characters such as & or = stay
        // inside the url parameter instead of splitting the viewer's query; the !! relies on
        // onResume calling this only when the URL is non-null.
        webView?.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=${URLEncoder.encode(invoiceUrl!!, "UTF-8")}")
        setWebClient()
    }

    private fun progressbarVisibility(show: Boolean) {

        try {
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // posts it there, where the dialog must be shown or dismissed.
            runOnUiThread {
                if (show) {
                    progressDialog?.show()
                } else {
                    progressDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
