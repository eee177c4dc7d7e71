/*
 * Shows a web page in a full-screen WebView with JavaScript turned on, and covers the load with a
 * progress dialog. onCreate builds the view and its client, shows the dialog and starts the load.
 * The client's finish and error callbacks then hide the dialog through progressbarVisibility.
 */
package com.pelrerix.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.pelrerix.misc.KAProgressDialog

/**
 * Opens the page named by the "url" extra, as sent with a push notification. Without the extra
 * the page stays blank.
 */
class GenericWebViewActivity : BaseActivity() {

    private var webView: WebView? = null
    private var progressDialog: Dialog? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        // One dialog is made for the screen and reused for every show and dismiss. It is shown
        // only when a url is given, so without one it never appears.
        progressDialog = KAProgressDialog.progressDialog(this)

        webView?.settings?.javaScriptEnabled = true
        webView?.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressbarVisibility(false)
            }

            // A failed load also dismisses the dialog, so it is not left showing.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                progressbarVisibility(false)
            }
        }

        val url = intent.getStringExtra("url")
        if (url != null) {
            progressbarVisibility(true)
            webView?.loadUrl(url)
        }
    }

    private fun progressbarVisibility(show: Boolean) {
        try {
            // runOnUiThread runs the block at once when already on the main thread, and otherwise
            // posts it there.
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
