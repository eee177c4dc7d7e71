/*
 * Fetches report records from a web service and shows them in a list, with an error or empty view
 * and a retry button when there is nothing to show. onCreateView chooses a fetch: by booking and
 * patient id when both are set, otherwise all reports. Each fetch hides the list, shows the
 * progress dialog and calls WebRepo.callService. On success, parseReport refills the shared
 * reportData, and loadListview or showErrorView draws the result; on failure, showErrorView does.
 * Tapping a report marks it read in memory and sets needReload, so onResume redraws the list from
 * reportData without fetching again.
 */
package com.pelrerix.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.activity.ReportViewerActivity
import com.pelrerix.adapter.ReportAdapter
import com.pelrerix.database.Database
import com.pelrerix.misc.Analytics
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.ReportData
import com.pelrerix.model.ReportDetails
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.WebRepo

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReportFragment : Fragment() {
    /**
     * Set from outside before the view is created; onCreateView uses the patient fetch only when
     * both this and patientId are non-null.
     */
    var bookingId: String? = null
    var patientId: String? = null
    /**
     * These request codes are passed to showErrorView, and its retry button uses them to choose
     * which fetch to repeat.
     */
    private val REQUEST_TYPE_ALL_REPORTS = 1
    private val REQUEST_TYPE_REPORTS_BY_ID = 2
    private val REQUEST_TYPE_REPORTS_BY_PATIENT_ID = 3
    private var listView: ListView? = null

    private var adapter: ReportAdapter? = null
    private var errorView: RelativeLayout? = null
    /**
     * Holds one shared list: parseReport clears and refills it in place, and the adapter and the
     * click handler read from it.
     */
    private var reportData: ReportData? = null
    /**
     * Stays null if the fragment had no context in onCreateView, and progressbarVisibility then
     * does nothing.
     */
    private var progressDialog: Dialog? = null
    private var reviewManager: ReviewManager? = null
    private var reviewInfo: ReviewInfo? = null
    /**
     * Set when a report is opened; onResume clears it and redraws the list once.
     */
    private var needReload: Boolean = false


    /**
     * The menu may not contain the tips item, so it is hidden only when findItem returns it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val menuItem = menu.findItem(R.id.action_tips)
        if (menuItem != null) {
            menuItem.isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Starts a fetch before returning the inflated view, so a callback can arrive before the
     * fragment's view is set; loadListview and showErrorView return early in that case.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        com.flurry.android.FlurryAgent.logEvent("Report")
        Analytics.logReportEvent()
        progressDialog = context?.let { KAProgressDialog.progressDialog(it) }

        // The cart badge is taken from Database's cart item count each time a view is created.
        if (activity != null) {
            (activity as BaseActivity).setBadge(Database.getInstance().cartItemCount)
        }

        val view = inflater.inflate(R.layout.report, container, false)

        val actionBar: androidx.appcompat.app.ActionBar? = (activity as BaseActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setSubtitle("")
        }
        actionBar!!.setTitle(context!!.resources.getString(R.string.action_report))

        // The list and error view are bound again from each new view.
        listView = null
        errorView = null
        // With only one of the two ids set, every report is fetched.
        if (bookingId != null && patientId != null) {
            getReportsByPatientId(bookingId, patientId)
        } else {
            getReportRecords()
        }

        // Needed so onCreateOptionsMenu is called to hide the tips item.
        setHasOptionsMenu(true)

        // The review prompt is requested only when Database.reportViewCount is not zero.
        if (Database.reportViewCount != 0) {
            initInappReview()
        }

        return view
    }


    /**
     * After returning from the report viewer, the list is redrawn so the read status set on tap
     * shows; no network call is made.
     */
    override fun onResume() {
        super.onResume()
        if (needReload) {
            needReload = false
            loadListview()
        }
    }

    /**
     * Sends an empty parameter map. A response whose "error" is false and that holds at least one
     * report fills the list, and one with none shows the empty view. An "error" of true or
     * unparsable JSON shows a generic snackbar instead, and the list stays hidden.
     */
    private fun getReportRecords() {
        setListVisibility(false)
        progressbarVisibility(true)

        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(errorMsg: String?, requestType: Request.RequestType?, errorData: KAError) {
                // The progress dialog is dismissed first on both paths, so it never stays up after
                // a reply.
                progressbarVisibility(false)
                showErrorView(null, null, errorData, REQUEST_TYPE_ALL_REPORTS)
            }

            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    // The Gson element is turned back into text and parsed with org.json;
                    // getBoolean throws JSONException when "error" is missing, which lands in the
                    // catch below.
                    val responseData = JSONObject(response.toString())
                    if (!responseData.getBoolean("error")) {
                        parseReport(responseData)

                        if (reportData?.reportArray != null && !reportData?.reportArray!!.isEmpty()) {
                            loadListview()
                            return
                        }

                        // A null error makes setError show the empty-reports icon and message and
                        // hide the retry button.
                        showErrorView(null, null, null, REQUEST_TYPE_ALL_REPORTS)
                    } else {
                        if (activity != null) {
                            val coordinatorLayout = activity!!.findViewById<View>(R.id.snackbar_layout)
                            val errorMessage = resources.getString(R.string.error_generic)
                            Utility.showSnackBar(coordinatorLayout, errorMessage, Snackbar.LENGTH_LONG, null, null)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    if (activity != null) {
                        val coordinatorLayout = activity!!.findViewById<View>(R.id.snackbar_layout)
                        val errorMessage = resources.getString(R.string.error_generic)
                        Utility.showSnackBar(coordinatorLayout, errorMessage, Snackbar.LENGTH_LONG, null, null)
                    }
                }
            }
        }, Request.RequestType.REQUEST_TYPE_REPORT, HashMap<String, String>(), Constant.RETRY_COUNT)


    }

    /**
     * The booking id goes into the "data" parameter; a null id becomes the text "null" through
     * toString. Unlike the all-reports fetch, an "error" of true or bad JSON only dismisses the
     * progress dialog.
     */
    private fun getReportsByBookingId(bookingId: String?) {
        setListVisibility(false)
        val params = HashMap<String, String>()
        params["data"] = bookingId.toString()

        progressbarVisibility(true)

        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(errorMsg: String?, requestType: Request.RequestType?, errorData: KAError) {
                progressbarVisibility(false)
                showErrorView(bookingId, null, errorData, REQUEST_TYPE_REPORTS_BY_ID)
            }

            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val responseData = JSONObject(response.toString())
                    if (!responseData.getBoolean("error")) {
                        parseReport(responseData)

                        if (reportData?.reportArray != null && !reportData?.reportArray!!.isEmpty()) {
                            loadListview()
                            return
                        }
                        showErrorView(bookingId, null, null, REQUEST_TYPE_REPORTS_BY_ID)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }, Request.RequestType.REQUEST_TYPE_REPORT_BY_ID, params, Constant.RETRY_COUNT)
    }

    /**
     * Sends the booking id as "data" and the patient id as "pId", and handles replies the same way
     * as the booking fetch.
     */
    private fun getReportsByPatientId(bookingId: String?, patientId: String?) {
        setListVisibility(false)
        val params = HashMap<String, String>()
        params["data"] = bookingId.toString()
        params["pId"] = patientId.toString()

        progressbarVisibility(true)

        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(errorMsg: String?, requestType: Request.RequestType?, errorData: KAError) {
                progressbarVisibility(false)
                showErrorView(bookingId, patientId, errorData, REQUEST_TYPE_REPORTS_BY_PATIENT_ID)
            }

            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val responseData = JSONObject(response.toString())
                    if (!responseData.getBoolean("error")) {
                        parseReport(responseData)

                        if (reportData?.reportArray != null && !reportData?.reportArray!!.isEmpty()) {
                            loadListview()
                            return
                        }
                        showErrorView(bookingId, patientId, null, REQUEST_TYPE_REPORTS_BY_PATIENT_ID)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }, Request.RequestType.REQUEST_TYPE_REPORT_BY_PATIENT_ID, params, Constant.RETRY_COUNT)
    }

    /**
     * Asks Play's ReviewManager for review info and, once that task succeeds, launches the review
     * flow straight away; a failed request clears reviewInfo so showInAppReview does nothing. With
     * no context, nothing is requested.
     */
    private fun initInappReview() {
        reviewManager = context?.let { ReviewManagerFactory.create(it) }
        reviewManager?.requestReviewFlow()?.let {
            it.addOnCompleteListener(object : com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo?> {
                override fun onComplete(request: Task<ReviewInfo?>) {
                    if (request.isSuccessful) {
                        reviewInfo = request.result
                        showInAppReview()

                    } else {
                        reviewInfo = null
                    }
                }
            })

        }

    }

    private fun loadListview() {
        // A reply that arrives after the view is gone, or before it exists, is ignored.
        view ?: return
        setListVisibility(true)

        // The first load on a view finds the list, sets the click handler and creates the adapter.
        // Later loads hand the current array to the same adapter.
        if (listView == null) {
            listView = view!!.findViewById<View>(R.id.report_list) as ListView
            // Opening a report sets its readStatus to 1 only in memory and sets needReload, so the
            // list redraws when this fragment resumes.
            listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    val report = parent.adapter.getItem(position) as ReportDetails
                    report.readStatus = 1
                    needReload = true

                    val intent = Intent(activity, ReportViewerActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // The id is read from reportData at the tapped position, which matches the
                    // adapter row because the adapter holds the same list.
                    intent.putExtra("report_id", reportData!!.reportArray[position].objectId)
                    intent.putExtra("keyArea", "1")
                    intent.putExtra("reportObject", report)
                    startActivity(intent)
                    if (activity != null) {
                        activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    }
                }
            }

            // The adapter gets reportData's own list, so later refills by parseReport change the
            // rows it shows once it is notified.
            adapter = ReportAdapter(context!!, reportData!!.reportArray)
            listView!!.adapter = adapter
        } else {

            listView!!.invalidate()
            adapter!!.setListItems(reportData!!.reportArray)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Creates ReportData only once and empties its list before each parse. Missing string fields
     * become empty strings through optString, and a missing read_status becomes 0 through optInt.
     * A missing "unreadcount" or "message" throws JSONException, which is swallowed, so the list
     * stays empty and the caller shows the empty view. For example, a "message" array of three
     * objects yields three ReportDetails in the same order.
     */
    private fun parseReport(data: JSONObject) {
        if (reportData == null) {
            reportData = ReportData()
        }
        // A fetch replaces the reports of an earlier one.
        reportData!!.reportArray.clear()
        try {
            reportData!!.unreadCount = data.getInt("unreadcount")
            val jsonArray: JSONArray = data.getJSONArray("message")
            var i = 0
            val len = jsonArray.length()
            while (i < len) {
                val jsonObject: JSONObject = jsonArray.get(i) as JSONObject
                val reportDetails = ReportDetails()
                reportDetails.objectId = jsonObject.optString("report_id")
                reportDetails.reportFileName = jsonObject.optString("report_filename")
                reportDetails.objectName = jsonObject.optString("report_name")
                reportDetails.bookingTime = jsonObject.optString("test_time")
                reportDetails.bookingId = jsonObject.optString("booking_id")
                reportDetails.creationDate = jsonObject.optString("date_created")
                reportDetails.labId = jsonObject.optString("pathlab_id")
                reportDetails.labName = jsonObject.optString("pathlabname")
                reportDetails.serviceId = jsonObject.optString("path_service_id")
                reportDetails.readStatus = jsonObject.optInt("read_status")
                reportDetails.patientName = jsonObject.optString("patient_name")
                reportDetails.patientId = jsonObject.optString("patient_id")
                reportDetails.smartAvail = jsonObject.optString("is_smart_report_available")

                reportData!!.reportArray.add(reportDetails)
                i += 1
            }
        } catch (ignored: JSONException) {
        }

    }

    /**
     * Show and dismiss are posted to the UI thread because the network callbacks call this; with
     * no attached activity, the call does nothing.
     */
    private fun progressbarVisibility(shouldVisible: Boolean) {
        try {
            activity?.runOnUiThread {
                if (shouldVisible) {
                    if (progressDialog != null) {
                        progressDialog!!.show()
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog!!.dismiss()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs errorView to be bound already, which showErrorView does before calling this. A
     * no-network error shows the no_internet icon and the error's message. Any other error shows
     * the server_error icon. No error with reports present leaves the view unchanged, and no error
     * with no reports hides the retry button and shows the empty-reports icon and text.
     */
    private fun setError(e: KAError?) {
        val errorText = errorView!!.findViewById<View>(R.id.message_id) as TextView
        val errorImage = errorView!!.findViewById<View>(R.id.error_icon) as ImageView

        view?.let { view ->
            val errorAction = view.findViewById<View>(R.id.errot_btn_retry) as Button
            errorAction.visibility = View.VISIBLE

            val errorIconId: Int

            // The error code is compared with KAError.ERROR_NO_NETWORK ignoring case.
            if (e != null && e.errorCode.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true)) {
                errorIconId = R.drawable.no_internet
                errorText.text = e.errorMsg
            } else if (e != null || reportData?.reportArray != null && !reportData?.reportArray!!.isEmpty()) {
                if (e != null) {
                    errorIconId = R.drawable.server_error
                    errorText.text = e.errorMsg
                } else {
                    return
                }
            } else {
                errorAction.visibility = View.GONE
                errorIconId = R.drawable.blank_reports_icon
                errorText.text = resources.getString(R.string.message_empty_reports)
            }

            errorImage.setImageResource(errorIconId)
        }

    }

    /**
     * The list and the error view are always set to opposite states; before either is bound on a
     * new view, the safe calls leave them untouched.
     */
    private fun setListVisibility(shouldVisible: Boolean) {
        if (!shouldVisible) {
            listView?.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
        } else {
            listView?.visibility = View.VISIBLE
            errorView?.visibility = View.GONE
        }
    }

    private fun showErrorView(bookingId: String?, patientId: String?, e: KAError?, requestType: Int) {
        // The error view and the retry listener are bound only once for each view. The listener
        // keeps the requestType, bookingId and patientId from the first call, so later calls with
        // other values still retry the first request.
        if (errorView == null) {
            // With no view yet, nothing is bound or shown, and a later call binds the error view.
            view ?: return
            errorView = view!!.findViewById<View>(R.id.reportErrorLayoutId) as RelativeLayout
            val action = view!!.findViewById<View>(R.id.errot_btn_retry) as Button
            action.setOnClickListener {
                if (requestType == REQUEST_TYPE_ALL_REPORTS) {
                    getReportRecords()
                } else if (requestType == REQUEST_TYPE_REPORTS_BY_ID) {
                    getReportsByBookingId(bookingId)
                } else {
                    getReportsByPatientId(bookingId, patientId)
                }
            }
        }
        // The list is hidden before setError fills the error view, so the error view is visible
        // while its contents change.
        setListVisibility(false)
        setError(e)
    }

    /**
     * Runs only after initInappReview has stored review info. requireActivity throws
     * IllegalStateException if the fragment is no longer attached when the task completes.
     */
    private fun showInAppReview() {
        if (reviewInfo != null && reviewManager != null) {
            val flow = reviewManager?.launchReviewFlow(requireActivity(), reviewInfo!!)
            flow?.let {
                it.addOnCompleteListener(object : com.google.android.play.core.tasks.OnCompleteListener<Void> {
                    override fun onComplete(it: Task<Void>) {
                        // The outcome of the review flow is not used.
                    }
                })
            }
        }
    }

}
