/*
 * Shows a report in a WebView, either as a remote "smart" page or as a cached PDF rendered by the
 * bundled pdf.js viewer. onCreate reads the report id, ReportDetails and keyArea from the
 * launching intent, then calls getReportCode to fetch the report file reference into urlReport.
 * When the PDF is not cached, showReport calls downloadReport, whose success callback returns to
 * showReport to display the stored file. A radio group switches between the two views and toggles
 * the share and reload menu items. One progress dialog is shown and dismissed by the network
 * callbacks and by the WebViewClient page events.
 */
package com.pelrerix.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RadioGroup

import androidx.core.content.FileProvider

import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.database.Database
import com.pelrerix.imageloader.ReportMgr
import com.pelrerix.misc.Analytics
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.URLConfig
import com.pelrerix.misc.Utility
import com.pelrerix.model.LoginData
import com.pelrerix.model.ReportDetails
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.WebRepo
import com.pelrerix.receiver.ShareReceiver

import java.io.UnsupportedEncodingException

import org.json.JSONObject

class ReportViewerActivity : BaseActivity() {

    /**
     * Created in onCreate before any request starts; the network callbacks dereference it with !!,
     * so that order must hold.
     */
    private var progressDialog: Dialog? = null
    private var reportId: String? = null
    /**
     * Assigned only when getReportCode succeeds; downloadReport reads it, so it must have been set
     * first or the read throws UninitializedPropertyAccessException.
     */
    private lateinit var urlReport: String
    private lateinit var reportDetails: ReportDetails
    /**
     * Overwritten from the intent extras; if the extra is absent it becomes null, and
     * StringBuilder then appends the text "null" in the smart URL.
     */
    private var keyArea: String? = "0"

    /**
     * Type codes passed to showReport and getReportCode; onCreate also passes the literal 1, which
     * equals openSmartReport.
     */
    private val openSmartReport = 1
    private val openPdfReport = 2

    private var webView: WebView? = null
    private lateinit var smartRadio: RadioGroup
    private lateinit var pdf: MenuItem
    private lateinit var share: MenuItem


    /**
     * The cache name userId-reportId.pdf (userId 42 and reportId 7 give "42-7.pdf") must match the
     * name built in showReport, sendEmail and onCreate, or the downloaded file is not found.
     */
    private fun downloadReport() {
        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        val fileName = "${loginData.userId}-$reportId.pdf"

        val parameterValue = HashMap<String, String>()
        parameterValue["data"] = urlReport
        parameterValue["fileName"] = fileName

        // Stays up until either callback dismisses it.
        progressbarVisibility(true)

        WebRepo.callServiceForDownloadReport(object : NetworkListener.Responsebridge {
            override fun onFail(message: String?, requestType: Request.RequestType?, error: KAError) {
                progressDialog!!.dismiss()
            }

            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {
                try {
                    progressDialog!!.dismiss()
                    // Goes back through showReport, which now finds the cached file and loads it
                    // into the viewer.
                    showReport(openPdfReport)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }, Request.RequestType.REQUEST_TYPE_DOWNLOAD, parameterValue, Constant.RETRY_COUNT)
    }

    /**
     * Sends reportId as a string, so a null id is sent as "null". Only the first entry of the
     * "message" array is used. Only openPdfReport goes on to display anything; any other type just
     * stores urlReport and leaves the dialog open.
     */
    private fun getReportCode(type: Int) {
        progressbarVisibility(true)
        val parameterValue = HashMap<String, String>()
        parameterValue["data"] = "$reportId"

        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(message: String?, requestType: Request.RequestType?, error: KAError) {
                progressDialog!!.dismiss()
            }

            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {

                try {

                    val json = JSONObject(response.toString())

                    // getBoolean throws if "error" is missing; the catch below then dismisses the
                    // dialog.
                    val isError = json.getBoolean("error")
                    if (!isError) {
                        val jsonArray = json.optJSONArray("message")
                        if (jsonArray == null || jsonArray.length() == 0) {
                            progressDialog!!.dismiss()
                        } else {
                            val jObj = jsonArray.getJSONObject(0)
                            // optString yields an empty string when the field is missing, so
                            // urlReport is set to "" rather than failing.
                            urlReport = jObj.optString("report_filename")
                            if (type == openPdfReport) {
                                // Even when PDF was requested, the smart view is preferred
                                // whenever the details mark it as available.
                                if ("true".equals(reportDetails.isSmartAvail(), ignoreCase = true))
                                    showReport(openSmartReport)
                                else showReport(openPdfReport)
                            }

                        }
                    } else {
                        progressDialog!!.dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    progressDialog!!.dismiss()
                }
            }

        }, Request.RequestType.REQUEST_TYPE_VIEW_REPORT, parameterValue, Constant.RETRY_COUNT)
    }


    /**
     * Runs the change on the UI thread so it can be called from any thread; the safe calls make it
     * a no-op while the dialog is null.
     */
    private fun progressbarVisibility(visibility: Boolean) {
        try {
            this@ReportViewerActivity.runOnUiThread {
                if (visibility) {
                    progressDialog?.show()
                } else {
                    progressDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shares the cached PDF for this user and report as a content URI.
     */
    private fun sendEmail() {
        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        val fileName = "${loginData.userId}-$reportId.pdf"
        val file = ReportMgr.getInstance(this).getFile(fileName)
        val subject: String?

        try {
            // getUriForFile throws if the file is outside the provider's configured paths; the
            // catch below swallows that and nothing is shared.
            val uri = FileProvider.getUriForFile(this, "com.pelrerix.provider", file)

            val uris = ArrayList<Uri>()

            uris.add(uri)

            val share = Intent()
            share.action = Intent.ACTION_SEND_MULTIPLE
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            subject = resources.getString(R.string.report)
            share.putExtra(Intent.EXTRA_TEXT, "PFA.")
            share.putExtra(Intent.EXTRA_SUBJECT, subject)
            share.type = "application/pdf"

            if (intent.resolveActivity(packageManager) != null) {
                // From API 22 the chooser gets an IntentSender for a broadcast to ShareReceiver,
                // which is notified of the chosen target; older versions use a plain chooser.
                startActivity(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        val intent = Intent(this, ShareReceiver::class.java)
                        val pendingIntent =
                            PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                        val title = resources.getString(R.string.share_report_with)
                        Intent.createChooser(share, title, pendingIntent.intentSender)
                    } else {
                        Intent.createChooser(share, resources.getString(R.string.share_report_with))
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * JavaScript and file-URL access let the local pdf.js viewer.html read the PDF path passed in
     * its ?file= query, while universal access from file URLs stays off. Page start shows the
     * dialog; finish or error hides it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebClient() {

        val settings = webView!!.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = false
        settings.builtInZoomControls = false

        val client = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressbarVisibility(false)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progressbarVisibility(true)
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                progressbarVisibility(false)
            }
        }

        webView!!.webViewClient = client
    }

    /**
     * The smart path encodes a six-part token, for example abc/d1/5/9/3/0 for token abc, device
     * d1, service 5, patient 9, lab 3 and keyArea 0. It is Base64 encoded with NO_WRAP, which adds
     * no line breaks, and appended to the smart report base URL.
     */
    private fun showReport(reportType: Int) {

        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        if (reportType == openSmartReport) {
            // A missing token falls back to "0", so the token still has six parts.
            val accessToken = Database.accessToken ?: "0"
            val deviceId = Utility.getDeviceId()
            val infoTxt = StringBuilder().append(accessToken).append("/").append(deviceId).append("/")
                .append(reportDetails.serviceId).append("/").append(reportDetails.patientId).append("/")
                .append(reportDetails.labId).append("/").append(keyArea)

            val text = infoTxt.toString()

            // UTF-8 is always present on Android, so this empty fallback only guards the checked
            // exception.
            var data = ByteArray(0)
            try {
                data = text.toByteArray(charset("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
            val reportUrl = URLConfig.getSmartReportURL() + "/" + base64

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {
                webView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            webView?.loadUrl(reportUrl)

        } else if (reportType == openPdfReport) {
            try {
                val fileName = "${loginData.userId}-$reportId.pdf"
                if (ReportMgr.getInstance(this).isFileExists(fileName)) {
                    val filePath = ReportMgr.getInstance(this).getAbsoluteFilePath(fileName)
                    // A null path throws here and is swallowed by the catch below, leaving the
                    // view unchanged.
                    webView!!.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=${filePath!!}")
                } else {
                    // Downloads and then calls back into showReport from its success callback.
                    downloadReport()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * share and pdf are only set in onCreateOptionsMenu; a call before the menu exists throws
     * UninitializedPropertyAccessException, which the catch absorbs.
     */
    private fun updateMenu(isVisible: Boolean) {
        try {
            share.isVisible = isVisible
            pdf.isVisible = isVisible
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        com.flurry.android.FlurryAgent.logEvent("ReportView")
        Analytics.logReportViewedEvent();
        // Created before super.onCreate and before any request, since the callbacks dismiss it
        // with !!.
        progressDialog = KAProgressDialog.progressDialog(this)
        title = "View Report"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_viewer)

        webView = findViewById(R.id.report_viewer_web_view)
        smartRadio = findViewById(R.id.smart_toggle)
        setWebClient()
        // Only the pdfReport button selects the PDF view; any other checked id is treated as the
        // smart view. Share and reload are shown only for the PDF.
        smartRadio.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.pdfReport) {
                showReport(openPdfReport);
                updateMenu(true)
            } else {
                showReport(openSmartReport);
                updateMenu(false)
            }
        }

        // Without extras, reportDetails is never set, and onCreateOptionsMenu later throws when it
        // reads it.
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            reportId = bundle.getString("report_id")
            // The reportObject parcelable is required whenever extras exist; if it is absent, !!
            // throws here.
            reportDetails = intent.extras!!.getParcelable("reportObject")!!
            keyArea = bundle.getString("keyArea")
            if ("true".equals(reportDetails.isSmartAvail(), ignoreCase = true))
                smartRadio.visibility = View.VISIBLE
            else smartRadio.visibility = View.GONE

            val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
            val fileName = "${loginData.userId}-$reportId.pdf"
            try {
                // This first call uses type 1 (smart), so it only fills urlReport. A cached file
                // is shown at once; otherwise a second request with the PDF type displays the
                // report once its response arrives.
                getReportCode(1)
                if (ReportMgr.getInstance(this).isFileExists(fileName))
                    if ("true".equals(reportDetails.isSmartAvail(), ignoreCase = true))
                        showReport(openSmartReport)
                    else showReport(openPdfReport)
                else getReportCode(openPdfReport)//download
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Raises the count from 0 to 1 on a first view and leaves any other value unchanged.
        if(Database.reportViewCount==0){
            Database.reportViewCount=1
        }


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        // The reload item is held as pdf; both items are visible only when no smart view is
        // available.
        pdf = menu.findItem(R.id.menu_item_reload)
        share = menu.findItem(R.id.menu_item_share)

        if ("true".equals(reportDetails.isSmartAvail(), ignoreCase = true))
            updateMenu(false)
        else updateMenu(true)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returning super's result leaves the event unconsumed. Reload downloads again even if the
     * file is already cached.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_item_share) {
            sendEmail()
        } else if (id == R.id.menu_item_reload) {
            try {
                downloadReport()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return super.onOptionsItemSelected(item)
    }


}
