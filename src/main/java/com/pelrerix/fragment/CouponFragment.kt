/*
 * Lists the coupons available for the current cart, or an error state with a retry button when
 * there are none. onCreateView inflates the layout, creates the empty values list, sets the action
 * bar and builds the progress dialog. onActivityCreated then starts the request, so values must
 * already exist by then. A success with data fills values and binds the list. Otherwise
 * showErrorView swaps in the error layout and points the activity's retry button back at
 * getAllCoupons. The list and the error view are never visible together.
 */
package com.pelrerix.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.adapter.CouponAdapter
import com.pelrerix.database.Database
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.model.CouponData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import org.json.JSONObject

class CouponFragment : Fragment() {
    private var listView: ListView? = null
    private var adapter: CouponAdapter? = null

    /**
     * Backing list shared with the adapter. getAllCoupons clears and refills it on every success.
     */
    private var values: ArrayList<CouponData>? = null

    private var errorView: RelativeLayout? = null

    /**
     * Stays null if there was no context when the view was created; showing and dismissing it are
     * then skipped.
     */
    private var progressDialog: Dialog? = null

    /**
     * Needs Database.cartId to be set, or !! throws. From onActivityCreated that exception is
     * caught and logged; from the retry button it is not caught.
     */
    private fun getAllCoupons() {
        val requestData = RequestData()
        requestData.setCouponData(false, Database.cartId!!)
        val arguments = HashMap<String, String>()
        // Only the "data" entry of the built request is sent, converted to a string, under the
        // same key.
        arguments["data"] = requestData.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, requestFor: Request.RequestType?) {
                // The dialog is closed before parsing, so it also goes away when parsing throws.
                progressbarVisibility(false)
                try {
                    val jsonObject = JSONObject(response.toString())
                    val responeCode = jsonObject.optString("responcecode")
                    // Only the response code "KLRES000", in any letter case, counts as success.
                    // Any other code becomes a KAError that carries the server's "message".
                    if (responeCode != null && responeCode.equals("KLRES000", ignoreCase = true)) {
                        val dataArray = jsonObject.optJSONArray("data")
                        // Clearing first means a successful response with no coupons leaves no
                        // earlier coupons behind.
                        values!!.clear()
                        if (dataArray != null && dataArray.length() != 0) {
                            val count = dataArray.length()
                            for (i in 0 until count) {
                                val couponJson = dataArray.getJSONObject(i)
                                val couponData = CouponData(couponJson)
                                values!!.add(couponData)
                            }
                            setupListview()
                        } else {
                            // An empty or missing "data" array is not treated as an error. It
                            // passes null, which setError shows as the "no coupons" state with the
                            // retry button hidden.
                            showErrorView(null)
                        }
                    } else {
                        val error = KAError()
                        error.errorCode = responeCode
                        error.errorMsg = jsonObject.optString("message")
                        showErrorView(error)
                    }
                } catch (e: Exception) {
                    // A coupon that fails to parse stops the loop. The views stay as they were,
                    // and values holds only the coupons read before it.
                    e.printStackTrace()
                }

            }

            override fun onFail(errmsg: String?, requestFor: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                showErrorView(error)
            }
        }, Request.RequestType.REQUEST_TYPE_ALL_COUPONS, arguments, Constant.RETRY_COUNT)
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread, and posts it otherwise.
     * With no activity attached, nothing happens.
     */
    private fun progressbarVisibility(show: Boolean) {
        try {
            activity?.runOnUiThread {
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

    /**
     * Picks the message and image for one of three cases: no network, any other error, or null for
     * an empty result. The retry button is looked up in the activity's layout, not in the
     * fragment's view. It is shown for both error cases and hidden for the empty case.
     */
    private fun setError(error: KAError?) {
        val msgView = errorView!!.findViewById<TextView>(R.id.errorMsg)
        val imgId: Int
        var buttonView: Button? = null
        val imageView: ImageView = errorView!!.findViewById(R.id.errorMsgImage)
        if (activity != null) {
            buttonView = activity!!.findViewById(R.id.button_place_order_retry)
            buttonView!!.text = resources.getString(R.string.retry_button_text)
            buttonView.visibility = View.VISIBLE
        }

        // A no-network error is recognised only by its code, compared ignoring case; every other
        // non-null error gets the server-error image.
        if (error != null && error.errorCode.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true)){
            msgView.text = error.errorMsg
            imgId = R.drawable.no_internet

        } else if (error != null) {
            msgView.text = error.errorMsg
            imgId = R.drawable.server_error

        } else {
            buttonView?.visibility = View.GONE
            msgView.text = resources.getString(R.string.coupons_not_available)

            imgId = R.drawable.blank_coupon

        }

        imageView.setImageResource(imgId)
    }

    /**
     * Null views are skipped, so calling this before either view has been looked up changes
     * nothing.
     */
    private fun setListVisibility(showList: Boolean) {
        if (!showList) {

            listView?.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
        } else {
            listView?.visibility = View.VISIBLE
            errorView?.visibility = View.GONE
        }

    }

    /**
     * The first call binds the adapter; later calls reuse it and swap the data. Without a view
     * nothing is bound, so a later call tries again. The list then takes the error view's place.
     */
    private fun setupListview() {
        if (listView == null) {
            if (view == null) {
                return
            }
            listView = view!!.findViewById(R.id.coupon_listview)
            adapter = CouponAdapter(context!!, view!!, values)
            listView!!.adapter = adapter
        } else {
            listView!!.invalidate()
            adapter!!.setListData(values!!)
            adapter!!.notifyDataSetChanged()
        }
        setListVisibility(true)
    }

    /**
     * The error layout is looked up, and the retry listener attached, only on the first call.
     * Later calls reuse the cached view and just switch visibility and content.
     */
    private fun showErrorView(error: KAError?) {
        if (errorView == null) {
            if (activity == null) {
                return
            }
            errorView = view!!.findViewById(R.id.coupon_error_layout)
            val btnRetry = activity!!.findViewById<Button>(R.id.button_place_order_retry)
            // Retry reruns the whole request. On success, setupListview brings the list back into
            // view.
            btnRetry.setOnClickListener { getAllCoupons() }
        }
        setListVisibility(false)
        setError(error)
    }

    /**
     * The request starts here, after onCreateView has created values and the progress dialog, both
     * of which getAllCoupons relies on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            getAllCoupons()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Hides the tips action, as setHasOptionsMenu in onCreateView makes this callback run.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val menuItem = menu.findItem(R.id.action_tips)
        menuItem?.isVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (activity != null) {
            (activity as BaseActivity).setBadge(Database.getInstance().cartItemCount)
        }
        val root = inflater.inflate(R.layout.coupon_layout, container, false)
        // A new list on each view creation. listView is kept as a field, so a recreated view would
        // not reach the adapter bound to the earlier list.
        values = ArrayList()
        var ab: ActionBar? = null
        if (activity != null) {
            ab = (activity as BaseActivity).supportActionBar
        }
        ab?.setSubtitle("")


        if (ab != null) {
            ab.setSubtitle("")
            ab.setTitle(context!!.resources.getString(R.string.app_coupons))
        }
        setHasOptionsMenu(true)
        // The dialog is built once per view creation and reused by every request made from this
        // view.
        progressDialog = if (context != null) {
            KAProgressDialog.progressDialog(context!!)
        } else {
            null
        }
        return root
    }
}
