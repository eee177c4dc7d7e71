package com.pelrerix.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.database.Database

/**
 * Shows the terms and privacy page whose address the app configuration stored in Database.tnCUrl.
 */
class PrivacyFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (activity != null) {
            (activity as BaseActivity).setBadge(Database.getInstance().cartItemCount)
            val supportActionBar = (activity as BaseActivity).supportActionBar
            if (supportActionBar != null) {
                supportActionBar.setSubtitle("")
                supportActionBar.setTitle(resources.getString(R.string.action_privacy))
            }
        }
        val webView = WebView(inflater.context)
        // Links open in this view, not in a browser.
        webView.webViewClient = WebViewClient()
        // Until the app configuration has been fetched there is no address, and the page stays blank.
        Database.tnCUrl?.let { webView.loadUrl(it) }
        return webView
    }
}
