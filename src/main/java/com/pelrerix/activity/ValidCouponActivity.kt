/*
 * Shows the coupons the server lists as valid for the current cart, with a header where a code can
 * be typed, and hands the result of applying a coupon back to the caller. onCreate reads the
 * preselected coupon id and builds the list once through setupListview, and only then starts the
 * fetch. The fetch callback refills the shared values list and calls setupListview again, which
 * this time only refreshes the adapter. A typed code and a tapped coupon row both go through
 * applyCoupon. On success it returns the server's cart totals in a result Intent and finishes.
 * Loading errors appear in a list footer, while apply errors appear in the header's error row.
 */
package com.pelrerix.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ExpandableListView.OnChildClickListener
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.adapter.ValidCouponAdapter
import com.pelrerix.component.KAButton
import com.pelrerix.component.KAEditText
import com.pelrerix.component.KAImageButton
import com.pelrerix.database.Database
import com.pelrerix.misc.Constant
import com.pelrerix.model.BaseObject
import com.pelrerix.model.CouponData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import org.json.JSONObject

class ValidCouponActivity : BaseActivity() {
    private var adapter: ValidCouponAdapter? = null
    private var listView: ExpandableListView? = null
    /**
     * Inflated on the first error and added to the list once, then reused; later errors only
     * rewrite its text and image.
     */
    private var tableFooter: ViewGroup? = null
    private var editText: KAEditText? = null
    private var txtOr: TextView? = null
    /**
     * The adapter receives this same list on the first setup, and the fetch callback clears and
     * refills it in place.
     */
    private var values: ArrayList<CouponData>? = null
    private var progressDialog: Dialog? = null
    private var txtError: TextView? = null
    private var viewError: LinearLayout? = null
    private var btnClear: KAImageButton? = null
    private var btnApply: KAButton? = null
    /**
     * Comes from the "selected_coupon_id" extra and stays null when the intent has no extras; it
     * is handed to the adapter.
     */
    private var selectedCouponId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            selectedCouponId = bundle.getString("selected_coupon_id")
        }
        setContentView(R.layout.valid_coupon_layout)
        // Must be non-null before setupListview, which calls values!!.isEmpty().
        values = ArrayList()
        // Runs before the fetch so that listView and the header views exist before any callback
        // touches them. With the list still empty, this first call shows the "coupons not
        // available" footer until results arrive.
        setupListview()
        getAllValidCoupons()
    }

    private fun getAllValidCoupons() {
        val data: RequestData = RequestData()
        // Throws if no cart id is stored, so this screen needs an existing cart.
        val cartId: String = Database.cartId!!
        data.setCouponData(true, cartId)
        val requestDataMap: HashMap<String, String> = HashMap()
        // Only the "data" member of the built request is sent, under the form key "data".
        requestDataMap["data"] = data.data.get("data").toString()

        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(
                errorCode: String?,
                requestType: RequestType?,
                error: KAError
            ) {
                progressbarVisibility(false)
                setError(error)
            }

            override fun onSuccess(
                succObj: JsonElement?,
                requestType: RequestType?
            ) {
                progressbarVisibility(false)
                try {
                    val json = succObj.toString()
                    val objResonse = JSONObject(json)
                    val objErrorCode = objResonse.optString("responcecode")
                    // The code is compared ignoring case. optString gives "" for a missing key, so
                    // a response without a code takes the error branch.
                    if ((objErrorCode != null) && objErrorCode.equals(
                            "KLRES000",
                            true
                        )
                    ) {
                        val array = objResonse.optJSONArray("data")
                        // Clearing first keeps a repeated fetch from duplicating coupons.
                        if (values != null) {
                            values!!.clear()
                        }

                        if ((array != null) && (array.length() != 0)) {
                            for (i in 0 until array.length()) {
                                val couponJson: JSONObject = array.getJSONObject(i)
                                val coupon: CouponData = CouponData(couponJson)
                                if (values != null) {
                                    values!!.add(coupon)
                                }
                            }
                            // listView is already set at this point, so this call takes the
                            // refresh branch and pushes the new values to the adapter.
                            setupListview()
                        } else {
                            // An empty or missing array shows the "coupons not available" footer
                            // with the retry button hidden.
                            setError(null)
                        }
                    } else {
                        // A non-success code becomes a KAError carrying the server's message. The
                        // footer then shows the server-error image unless the code matches the
                        // no-network code.
                        val error: KAError = KAError()
                        error.errorCode = objErrorCode

                        error.errorMsg = objResonse.optString("message")
                        setError(error)
                    }
                } catch (e: Exception) {
                    // Parsing failures are only printed, and the progress dialog has already been
                    // dismissed above.
                    e.printStackTrace()
                }
            }
        }, RequestType.REQUEST_TYPE_ALL_COUPONS, requestDataMap, Constant.RETRY_COUNT)
    }

    /**
     * couponCode is either the trimmed header text or the objectName of a tapped coupon row.
     */
    private fun applyCoupon(couponCode: String) {
        val data: RequestData = RequestData()
        val cartId: String = Database.cartId!!
        data.setApplyCouponData(couponCode, cartId)
        val requestDataMap: HashMap<String, String> = HashMap()
        requestDataMap["data"] = data.data.get("data").toString()
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(
                errorCode: String?,
                requestType: RequestType?,
                error: KAError
            ) {
                // Any transport failure shows the generic message in the header error row,
                // whatever the error's details.
                progressbarVisibility(false)
                if (viewError != null) {
                    viewError!!.visibility = View.VISIBLE
                }
                if (txtError != null) {
                    txtError!!.text = getResources().getString(R.string.error_generic)
                }
            }

            override fun onSuccess(
                succObj: JsonElement?,
                requestType: RequestType?
            ) {
                progressbarVisibility(false)
                try {
                    val json: String = succObj.toString()
                    val objResonse: JSONObject = JSONObject(json)
                    val objErrorCode: String? = objResonse.optString("responcecode")
                    if ((objErrorCode != null) && objErrorCode.equals(
                            "KLRES000",
                            true
                        )
                    ) {
                        // optInt gives 0 and optBoolean gives false for missing keys. The two
                        // "is_allowed" flags are ints turned into booleans, so 1 becomes true and
                        // 0 becomes false.
                        val result: Intent = Intent()
                        result.putExtra(
                            "hardcopy_charges",
                            objResonse.optInt("hardcopy_charges")
                        )
                        result.putExtra("carttotal", objResonse.optInt("carttotal"))
                        result.putExtra(
                            "is_hardcopy_added",
                            objResonse.optBoolean("is_hardcopy_added")
                        )
                        result.putExtra("coupon", objResonse.optString("coupon"))
                        result.putExtra(
                            "coupon_discount",
                            objResonse.optInt("coupon_discount")
                        )
                        result.putExtra(
                            "is_allowed_cod",
                            objResonse.optInt("is_allowed_cod") != 0
                        )
                        result.putExtra(
                            "is_allowed_prepaid",
                            objResonse.optInt("is_allowed_prepaid") != 0
                        )
                        // The totals reach the launching activity through its result handler once
                        // this screen finishes.
                        setResult(RESULT_OK, result)
                        finish()
                    } else {
                        // A rejected coupon keeps the screen open and shows the server's message
                        // under the code field.
                        if (viewError != null) {
                            viewError!!.visibility = View.VISIBLE
                        }
                        if (txtError != null) {
                            txtError!!.text = objResonse.optString("message")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, RequestType.REQUEST_TYPE_APPLY_COUPON, requestDataMap, Constant.RETRY_COUNT)
    }

    /**
     * runOnUiThread runs the block at once on the main thread or posts it there, so this can be
     * called from any network callback.
     */
    private fun progressbarVisibility(visibility: Boolean) {
        try {
            runOnUiThread {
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
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setError(e: KAError?) {
        setTableFooter(e)
    }

    /**
     * Three cases are chosen here. An error whose code equals KAError.ERROR_NO_NETWORK, ignoring
     * case, gets the no-internet image. Any other non-null error gets the server-error image. A
     * null error hides the retry button, hides the image and shows the "coupons not available"
     * text.
     */
    private fun setTableFooter(e: KAError?) {
        if (tableFooter == null) {
            tableFooter = layoutInflater.inflate(
                R.layout.error_view_child,
                listView,
                false
            ) as ViewGroup
            listView?.addFooterView(tableFooter)
        }
        val txtErrorDescription = tableFooter!!.findViewById<View>(R.id.txt_error_description) as TextView
        val imgError = tableFooter!!.findViewById<View>(R.id.img_error) as ImageView
        // The retry button is looked up in the activity's view tree rather than inside the footer.
        val button = findViewById<View>(R.id.btn_retry) as Button
        button.text = getResources().getString(R.string.retry_button_text)
        button.visibility = View.VISIBLE
        if ((e != null) && e.errorCode.equals(KAError.ERROR_NO_NETWORK, true)) {
            txtErrorDescription.text = e.errorMsg
            imgError.setImageResource(R.drawable.no_internet)
        } else if (e != null) {
            txtErrorDescription.text = e.errorMsg
            imgError.setImageResource(R.drawable.server_error)
        } else {
            button.visibility = View.GONE
            txtErrorDescription.text =
                getResources().getString(R.string.coupons_not_available)
            imgError.visibility = View.INVISIBLE
        }
    }

    /**
     * Called once from the first setupListview. It binds the header's field, "or" label, error
     * row, clear button and apply button, with the error row and clear button hidden at the start.
     */
    private fun setTableHeader() {
        val header = layoutInflater.inflate(
            R.layout.apply_coupon_header,
            listView, false
        ) as ViewGroup
        editText = header.findViewById(R.id.apply_coupon_txt_coupon)
        txtOr = header.findViewById(R.id.apply_coupon_txt_or)
        editText!!.addTextChangedListener(CouponCodeWatcher(editText!!))

        txtError = header.findViewById(R.id.apply_coupon_txt_error)
        viewError = header.findViewById(R.id.apply_coupon_view_error)
        viewError?.visibility = View.GONE
        btnClear = header.findViewById(R.id.apply_coupon_btn_clear)
        btnClear?.visibility = View.GONE
        btnClear?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Emptying the field triggers the watcher's empty branch, which disables Apply and
                // hides the error row and the clear button.
                editText!!.setText("")
            }
        })
        btnApply = header.findViewById(R.id.apply_coupon_btn_apply)
        btnApply?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The predicate trims spaces and control characters at both ends, so "  SAVE10\n"
                // becomes "SAVE10".
                val couponCode: String? = editText!!.getText().toString().trim { it <= ' ' }
                applyCoupon(couponCode!!)
            }
        })
        // Passing false makes the header row unselectable in the list.
        listView?.addHeaderView(header, null, false)
    }

    /**
     * On the first call it looks up the list and creates the adapter with the shared values and
     * the preselected id. It then wires row taps and adds the header. Later calls only hand the
     * values to the adapter and notify it. Both paths end by toggling the "or" label and the
     * footer.
     */
    private fun setupListview() {
        if (listView == null) {
            listView = findViewById(R.id.valid_coupon_listview)
            adapter = ValidCouponAdapter(this, values, selectedCouponId)
            listView?.setAdapter(adapter)
            listView?.setOnChildClickListener(object : OnChildClickListener {
                override fun onChildClick(
                    parent: ExpandableListView,
                    v: View?,
                    groupPosition: Int,
                    childPosition: Int,
                    id: Long
                ): Boolean {
                    val coupon: BaseObject =
                        parent.expandableListAdapter.getChild(groupPosition, childPosition)
                            as CouponData
                    // The tapped child is cast to CouponData, and its objectName is sent as the
                    // coupon code.
                    applyCoupon(coupon.objectName!!)
                    // The click is reported as not handled.
                    return false
                }
            })
            setTableHeader()
        } else {
            listView?.invalidate()
            adapter?.notifyDataSetChanged()
            if (adapter != null) {
                adapter!!.setListValues(values!!)
            }
            adapter?.notifyDataSetChanged()
        }

        // An empty list hides the "or" label and shows the not-available footer. A non-empty list
        // shows the label and removes the footer.
        if (values!!.isEmpty()) {
            txtOr?.visibility = View.GONE
            setError(null)
        } else {
            txtOr?.visibility = View.VISIBLE
            listView?.removeFooterView(tableFooter)
        }
    }

    /**
     * Switches the Apply button between its active and inactive look according to whether the
     * field holds any text.
     */
    private inner class CouponCodeWatcher(watchView: KAEditText) : TextWatcher {
        init {
            // Stores the watched field in the activity's editText, which setTableHeader has
            // already set to this same view.
            editText = watchView
        }

        override fun afterTextChanged(s: Editable) {
            if (editText != null) {
                // Keeps the cursor at the end of the text after each change.
                editText!!.setSelection(s.length)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Any non-empty text, even only spaces, enables Apply and shows the clear button.
            if (s.length > 0) {
                btnApply?.setBackgroundResource(R.drawable.lined_right_rounded_bg)
                btnApply?.setTextColor(
                    androidx.core.content.res.ResourcesCompat.getColor(
                        resources,
                        R.color.color_button_text_pressed,
                        null
                    )
                )
                btnApply?.setEnabled(true)
                btnClear?.visibility = View.VISIBLE
            } else {
                btnApply?.setBackgroundResource(R.drawable.lined_right_rounded_inactive_bg)
                btnApply?.setTextColor(
                    androidx.core.content.res.ResourcesCompat.getColor(
                        resources,
                        R.color.color_button_text_inactive,
                        null
                    )
                )
                btnApply?.setEnabled(false)
                // Emptying the field also clears any previous apply error, so a stale message does
                // not stay visible.
                txtError?.text = ""
                viewError?.visibility = View.GONE
                btnClear?.visibility = View.GONE
            }
        }
    }
}
