/*
 * Loads the user's order history from a web service every time the fragment resumes, and shows it
 * either as a tappable list or as an error or empty-history panel. onCreateView inflates the
 * layout, creates the progress dialog and clears the cached list and error views so they are bound
 * again from the new view. onResume calls getHistoryRecords, which parses the "message" array into
 * historyDataArray on success and then calls setupListView or showErrorView. The sync button on
 * the error panel runs the same request again. Tapping a row opens OrderDetailsActivity for that
 * record.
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

import com.flurry.android.FlurryAgent

import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.activity.OrderDetailsActivity
import com.pelrerix.adapter.HistoryAdapter
import com.pelrerix.database.Database
import com.pelrerix.misc.Analytics
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.HistoryData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.WebRepo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HistoryFragment : Fragment() {
    private var progressDialog: Dialog? = null
    private var listView: ListView? = null
    private var errorView: RelativeLayout? = null
    /**
     * Stays null until the first successful response; later loads clear and refill this same list
     * object, which is the one handed to the adapter.
     */
    private var historyDataArray: ArrayList<HistoryData>? = null
    private var adapter: HistoryAdapter? = null

    private fun getHistoryRecords() {
        progressbarVisibility(true)

        // No parameters are added here, so the request is identified only by REQUEST_TYPE_HISTORY.
        val params = HashMap<String, String>()

        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(message: String?, type: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                // The KAError is passed on so that setError can choose between the no-network look
                // and the server-error look.
                showErrorView(error)
            }

            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                progressbarVisibility(false)

                try {
                    // A null response becomes the text "null", which JSONObject rejects with a
                    // JSONException, so that case ends in the generic error snackbar.
                    val jsonObject = JSONObject(response.toString())
                    // A missing "error" key also throws here. When "error" is true, "message" is
                    // read as a string and shown in a snackbar instead of being parsed as an
                    // array.
                    if (!jsonObject.getBoolean("error")) {
                        val jsonMessage: JSONArray = jsonObject.getJSONArray("message")
                        parseHistory(jsonMessage)
                        // parseHistory has just created or cleared the list, so it is non-null
                        // here. An empty list goes to showErrorView(null), which shows the
                        // empty-history message.
                        if (historyDataArray!!.isEmpty()) {
                            showErrorView(null)
                        } else {
                            setupListView()
                        }
                    } else {
                        activity?.run {
                            Utility.showSnackBar(this.findViewById(R.id.snackbar_layout), jsonObject.optString("message"), Snackbar.LENGTH_LONG, null, null)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    activity?.run {
                        Utility.showSnackBar(this.findViewById(R.id.snackbar_layout), this@HistoryFragment.resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
                    }
                }
            }
        }, Request.RequestType.REQUEST_TYPE_HISTORY, params, Constant.RETRY_COUNT)
    }

    /**
     * Refills the shared list in array order. If one entry fails, the loop stops and keeps what
     * came before it; for example, 5 entries with a bad third entry leave 2 records.
     */
    private fun parseHistory(jsonArray: JSONArray) {
        if (historyDataArray == null) {
            historyDataArray = ArrayList()
        } else {
            historyDataArray!!.clear()
        }

        try {
            val jsonCount = jsonArray.length()
            for (index in 0 until jsonCount) {
                val historyJson = jsonArray.getJSONObject(index)
                val historyData = HistoryData(historyJson)
                historyDataArray!!.add(historyData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun progressbarVisibility(visibility: Boolean) {
        try {
            activity?.let {
                // The change is posted to the UI thread, so this method can be called from the
                // network callbacks. Nothing happens while the fragment is detached or when no
                // dialog was created.
                it.runOnUiThread {
                    if (visibility) {
                        if (progressDialog != null) {
                            progressDialog!!.show()
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog!!.dismiss()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Because this runs on every resume, the history is fetched again when the user
            // returns from the order details screen.
            getHistoryRecords()
        } catch (e: Exception) {
        }
    }

    /**
     * Picks the panel text and icon, and whether the sync button shows, from the error and from
     * the state of the list.
     */
    private fun setError(e: KAError?) {
        val tv = errorView!!.findViewById<TextView>(R.id.error_msg)
        val errorIcon = errorView!!.findViewById<ImageView>(R.id.icon)
        var btn: Button? = null
        if (view != null) {
            btn = view!!.findViewById(R.id.sync_btn)
            // The button is made visible first, and only the empty-history branch hides it again.
            btn!!.visibility = View.VISIBLE
        }

        // Error code "3" is the no-connection case
        if (e != null && e.errorCode.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true)) {
            tv.text = e.errorMsg
            errorIcon.setImageResource(R.drawable.no_internet)
        } else if (e != null && (historyDataArray == null || historyDataArray!!.isNotEmpty())) {
            btn?.visibility = View.VISIBLE
            tv.text = e.errorMsg
            errorIcon.setImageResource(R.drawable.server_error)
        } else {
            btn?.visibility = View.GONE
            tv.text = resources.getString(R.string.message_empty_History)
            errorIcon.setImageResource(R.drawable.blank_history_icon)
        }
    }

    private fun setListVisibility(hasData: Boolean) {
        // Only one of the list and the error panel is visible at a time. The ?. calls skip a view
        // that is not bound yet.
        if (!hasData) {
            listView?.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
        } else {
            listView?.visibility = View.VISIBLE
            errorView?.visibility = View.GONE
        }
    }

    private fun setupListView() {
        if (view == null) return
        setListVisibility(true)

        // The click listener and adapter are created once for each view. Later loads from resume
        // or the sync button only push the new records into the existing adapter.
        if (listView == null) {
            listView = view!!.findViewById(R.id.list_history)
            listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    try {
                        // position indexes into the adapter's current records, which are replaced
                        // on each reload.
                        val historyData = adapter!!.getItem(position)
                        if (historyData != null) {
                            val intent = Intent(activity, OrderDetailsActivity::class.java)
                            // The record's serviceId is sent under the "booking_id" key that the
                            // details screen reads.
                            intent.putExtra("booking_id", historyData.serviceId)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // context!! relies on the fragment being attached, which holds while its view exists.
            adapter = HistoryAdapter(context!!, historyDataArray)
            listView!!.adapter = adapter
        } else {
            listView!!.invalidate()
            // The existing adapter is given the refilled list and told to redraw, so the list
            // keeps its listener.
            adapter!!.setupListValues(historyDataArray!!)
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun showErrorView(e: KAError?) {
        // Nothing is shown once the view is gone, e.g. after the user left while the request ran.
        if (view == null) return
        // The error layout lookup and the sync button listener are set up only on the first error
        // of each view, so repeated errors don't add more listeners.
        if (view != null && errorView == null) {
            errorView = view!!.findViewById(R.id.error_layout)
            val btnSync = view!!.findViewById<Button>(R.id.sync_btn)
            btnSync.setOnClickListener {
                try {
                    getHistoryRecords()
                } catch (e: Exception) {
                }
            }
        }

        // The list is hidden before setError fills in the panel.
        setListVisibility(false)
        setError(e)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Hides the tips action on this screen; the ?. skips it when the menu has no such item.
        menu.findItem(R.id.action_tips)?.isVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        FlurryAgent.logEvent("History")
        Analytics.logHistoryEvent()
        // A new dialog is made for each view. It stays null without a context, and
        // progressbarVisibility then does nothing.
        progressDialog = context?.let { KAProgressDialog.progressDialog(it) }
        // Sets the cart badge from the item count in the local database. This needs a BaseActivity
        // host, as does the cast below.
        activity?.let {
            (activity as BaseActivity).setBadge(Database.getInstance().cartItemCount)
        }

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.history, container, false)
        // The list and error view are bound again from each new view.
        listView = null
        errorView = null
        val activity = (activity as BaseActivity)
        val supportActionBar = activity.supportActionBar
        if (supportActionBar != null) {
            // Clears any subtitle on the action bar and sets the history title.
            supportActionBar.setSubtitle("")
            supportActionBar.setTitle(context!!.resources.getString(R.string.action_history))
        }
        // Without this call, onCreateOptionsMenu would not run for this fragment, and the tips
        // action would stay visible.
        setHasOptionsMenu(true)
        return view
    }
}
