/*
 * Shows the user's cart and keeps it in step with the server. Each resume fetches the cart, and
 * manageCartData turns the JSON into a new CartObject. It then copies the cart and lab ids into
 * Database, builds the row lists and binds the cart and beneficiary RecyclerViews. Clicks on the
 * adapter toggle hard copy or referral coins, apply or remove a coupon, or delete a test, and each
 * of these refetches the cart on success, so rows are redrawn from server state instead of being
 * patched. On failure or an empty cart, an error panel replaces the list, and its button either
 * repeats the failed request or opens test search. The progress dialog and cartObject are shared
 * by all callbacks, which check activity before touching views because they can arrive after the
 * fragment detaches.
 */
package com.pelrerix.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.activity.BeneficiaryActivity
import com.pelrerix.activity.ConfirmActivity
import com.pelrerix.activity.SearchTestActivity
import com.pelrerix.activity.ValidCouponActivity
import com.pelrerix.adapter.CartAdapter
import com.pelrerix.adapter.CartAdapterOld
import com.pelrerix.adapter.CartBeneficiaryAdapter
import com.pelrerix.callback.DialogCallback
import com.pelrerix.database.Database
import com.pelrerix.misc.Analytics
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.BaseObject
import com.pelrerix.model.CartObject
import com.pelrerix.model.CellData
import com.pelrerix.model.LoginData
import com.pelrerix.model.UserGroup.Message
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener.Responsebridge
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo

import org.json.JSONException
import org.json.JSONObject

class CartFragment : Fragment() {
    companion object {
        /**
         * Request code for the beneficiary screen; onActivityResult has no branch for it, so
         * returning from that screen refreshes only through onResume.
         */
        private const val BENEFICIARY_ACTIVITY_START_CODE: Int = 3
    }
    /**
     * Action strings sent in the alter-cart payload; modifyCart compares only ACTION_ADD,
     * case-insensitively, to hide the list first.
     */
    private val ACTION_ADD = "add"
    private val ACTION_REFERRAL = "referral"
    private val ACTION_DELETE = "delete"
    /**
     * Matched in onActivityResult to tell a test-search result from a coupon result.
     */
    private val REQUEST_CODE_SEARCH = 1
    private val REQUEST_CODE_VIEW_COUPONS = 2
    /**
     * Fragment-local tags, not RequestType values; showErrorView uses them to decide whether the
     * retry button refetches the cart or repeats a modifyCart call.
     */
    private val REQUEST_TYPE_GET_CART_ITEMS = 1
    private val REQUEST_TYPE_MODIFY_CART_ITEMS = 2

    /**
     * Report-delay banner, made visible only when the cart's alertData is active.
     */
    private var viewDealyAlert: RelativeLayout? =null
    /**
     * Latest cart parsed from the server; most methods dereference it with !!, so they must run
     * only after manageCartData has set it.
     */
    private var cartObject: CartObject? = null
    /**
     * Created once in loadListView; later loads only swap its data and notify it.
     */
    private var cartAdapterNew: CartAdapter? = null
    private var finalPrice: TextView? = null
    private var proceedLay: RelativeLayout? = null
    private var orderHeader: RelativeLayout? = null
    private var benificiaryRecycle: RecyclerView? = null

    private var errorView: RelativeLayout? = null
    private var cartRecycle: RecyclerView? = null
    /**
     * Flat row list rebuilt by createListData, one CellData per test and per price line, typed by
     * CartAdapterOld.CellType; created in onCreateView.
     */
    private var listItems: MutableList<CellData>? = null

    /**
     * Same instance handed to CartAdapter; createListData clears and refills it in place, so the
     * adapter sees new rows without being rebuilt.
     */
    private val dataList = ArrayList<CellData>()

    /**
     * Null when onCreateView ran without a context; show and dismiss go through safe calls.
     */
    private var progressDialog: Dialog? = null
    private var addMenuItem: MenuItem? = null


    /**
     * Beneficiaries converted to Message for the horizontal strip; cleared and rebuilt on every
     * loadListView.
     */
    private val saveBeneficiaries= ArrayList<Message>()

    /**
     * Adds or removes the hard-copy option: addHC picks the request type, and the payload carries
     * only Database.cartId, which must be non-null. Success reloads the whole cart instead of
     * flipping isHCAdded locally.
     */
    private fun addRemoveHC(addHC:Boolean){
        val data = RequestData()
        data.setHCDataData(Database.cartId!!)
        var requestType = RequestType.REQUEST_TYPE_REMOVE_HC
        if(addHC)
            requestType = RequestType.REQUEST_TYPE_ADD_HC
        val dataMap = HashMap<String, String>()
        // Only the string form of RequestData's "data" entry is sent as the request map.
        dataMap["data"] = data.data["data"].toString()

        WebRepo.callService(object : Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: RequestType?) {
                try {
                    val jsonObject = JSONObject(response.toString())
                    // Success here is judged by responcecode matching KLRES000, while cart fetches
                    // and alter-cart responses check the boolean "error" field instead.
                    if (jsonObject.optString("responcecode").equals("KLRES000", ignoreCase = true)) {
                        getCartData()
                    } else {
                        // The callback may fire after the fragment detaches; without the activity
                        // check, findViewById would hit a null activity.
                        if (activity != null)
                            Utility.showSnackBar(activity!!.findViewById(R.id.cart_parent_view), jsonObject.optString("message"), Snackbar.LENGTH_LONG, null, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFail(response: String?, requestType: RequestType?, error: KAError) {
                if (activity != null)
                    Utility.showSnackBar(activity!!.findViewById(R.id.cart_parent_view), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
            }
        }, requestType, dataMap, Constant.RETRY_COUNT)

    }

    /**
     * Listed beneficiaries plus one when the user added themself, e.g. 2 beneficiaries with self
     * added gives 3; throws if beneficiaries is null.
     */
    private fun beneficiaryCount(): Int {
        var count = 0
        count += cartObject!!.beneficiaries!!.size
        if (cartObject!!.isSelfAdded)
            count += 1
        return count
    }

    /**
     * Rebuilds rows in a fixed order: tests, sub total, beneficiary count, optional referral
     * discount, total, hard copy and coupon, then grand total, followed by the hard-copy, referral
     * and coupon control rows. It returns early without a context because every label comes from
     * resources.
     */
    private fun createListData() {
        if (context == null)
            return
        listItems!!.clear()
        // The header shows the server's cartTotal, not the locally summed test prices.
        finalPrice!!.text = String.format(context!!.resources.getString(R.string.price), cartObject!!.cartTotal.toString())

        for (i in cartObject!!.tests!!.indices) {
            val cellData = CellData("", "", CartAdapterOld.CellType.TEST.ordinal)
            cellData.setData(cartObject!!.tests!![i])
            listItems!!.add(cellData)
        }
        // Sub total is the sum of test prices for one person, from getFinalPrice.
        var cellData = CellData(context!!.resources.getString(R.string.sub_total), getFinalPrice().toString(), CartAdapterOld.CellType.SUB_TOTAL.ordinal)
        listItems!!.add(cellData)

        // Count is shown with an x prefix, e.g. "x3".
        cellData = CellData(context!!.resources.getString(R.string.beneficiaries), "x" + beneficiaryCount(), CartAdapterOld.CellType.BENEFICIARY.ordinal)
        listItems!!.add(cellData)

        if (cartObject!!.isReferralApplied)
        {
            // Discount text is the rupee sign with maxCoinsUsed, e.g. "- ₹50".
            cellData = CellData(context!!.resources.getString(R.string.referral_discount), "- \u20B9" + cartObject!!.maxCoinsUsed, CartAdapterOld.CellType.REFERRED_DISCOUNT_CELL.ordinal)
            listItems!!.add(cellData)
        }

        if (isShowTotal()) {
            // Total = sub total × beneficiary count, e.g. tests at 300 and 200 with 3
            // beneficiaries gives 500 × 3 = 1500.
            cellData = CellData(context!!.resources.getString(R.string.total), (getFinalPrice() * beneficiaryCount()).toString(), CartAdapterOld.CellType.TOTAL.ordinal)
            listItems!!.add(cellData)
        }
        if (cartObject!!.isHCAdded) {
            cellData = CellData(context!!.resources.getString(R.string.hard_copy_text), cartObject!!.labData!!.hardCopyCharges.toString(), CartAdapterOld.CellType.HARD_COPY.ordinal)
            listItems!!.add(cellData)
        }
        if (cartObject!!.couponCode != null && cartObject!!.couponCode!!.length > 0) {
            cellData = CellData(cartObject!!.couponCode!!, cartObject!!.couponValue.toString(), CartAdapterOld.CellType.COUPON.ordinal)
            listItems!!.add(cellData)
        }
        cellData = CellData(context!!.resources.getString(R.string.grand_total), cartObject!!.cartTotal.toString(), CartAdapterOld.CellType.GRAND_TOTAL.ordinal)
        listItems!!.add(cellData)
        if(cartObject!!.labData!!.allowHardCopy) {
            // Control row carrying the charge and a "1"/"0" flag for whether hard copy is added;
            // only built when the lab allows hard copy.
            cellData = CellData(cartObject!!.labData!!.hardCopyCharges.toString(), if (cartObject!!.isHCAdded) "1" else "0", CartAdapterOld.CellType.HAR_COPY_LAYOUT.ordinal)
            listItems!!.add(cellData)
        }

        if(cartObject!!.isReferApplicable)
        {
            // Referral toggle row; the flag is "1" when the referral is already applied.
            cellData = CellData(""+ cartObject!!.maxCoinsUsed.toString(), if (cartObject!!.isReferralApplied) "1" else "0", CartAdapterOld.CellType.REFRED_LAY.ordinal)
            listItems!!.add(cellData)
        }

        // Coupon control row is always added; its second field is an empty string when no coupon
        // is set.
        cellData = CellData(cartObject!!.couponValue.toString(), if (cartObject!!.couponCode != null && cartObject!!.couponCode!!.length > 0) cartObject!!.couponCode!! else "", CartAdapterOld.CellType.COUPON_LAYOUT.ordinal)
        listItems!!.add(cellData)

        // The new adapter renders one test section and one finance section
        dataList.clear()
        // These cells use this fragment's own CellType and carry only a type; CartAdapter is also
        // given cartObject in loadListView.
        cellData= CellData()
        cellData.setCellType(CellType.CELL_TYPE_TEST.ordinal)
        dataList.add(cellData)
        cellData = CellData()
        cellData.setCellType(CellType.CELL_TYPE_FINANCE.ordinal)
        dataList.add(cellData)

    }

    /**
     * Removes the applied coupon behind the progress dialog; success refetches the cart so coupon
     * rows and totals come back from the server.
     */
    private fun deleteCoupon() {
        val data = RequestData()
        data.setRemoveCouponData(Database.cartId!!)
        val dataMap = HashMap<String, String>()
        dataMap["data"] = data.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: RequestType?) {
                progressbarVisibility(false)
                try {
                    val jsonObject = JSONObject(response.toString())
                    if (jsonObject.optString("responcecode").equals("KLRES000", ignoreCase = true)) {
                        getCartData()
                    } else {
                        if (activity != null)
                            Utility.showSnackBar(activity!!.findViewById(R.id.cart_parent_view), jsonObject.optString("message"), Snackbar.LENGTH_LONG, null, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFail(response: String?, requestType: RequestType?, error: KAError) {
                progressbarVisibility(false)
                if (activity != null)
                    Utility.showSnackBar(activity!!.findViewById(R.id.cart_parent_view), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
            }
        }, RequestType.REQUEST_TYPE_REMOVE_COUPON, dataMap, Constant.RETRY_COUNT)
    }

    /**
     * Fetches the cart with an empty parameter map. A response without the "error" key makes
     * getBoolean throw JSONException, which ends in the generic snackbar rather than the error
     * panel.
     */
    private fun getCartData() {
        progressbarVisibility(true)
        WebRepo.callService(object : Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: RequestType?) {
                progressbarVisibility(false)
                try {
                    val jsonObject = JSONObject(response.toString())
                    if (!jsonObject.getBoolean("error"))
                        // Tagged as a get-items load so an empty-cart or failure panel retries
                        // with getCartData.
                        manageCartData(jsonObject, REQUEST_TYPE_GET_CART_ITEMS)
                    else {
                        if (activity != null)
                            Utility.showSnackBar(activity!!.findViewById(R.id.cart_parent_view), jsonObject.optString("message"), Snackbar.LENGTH_LONG, null, null)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    if (activity != null)
                        Utility.showSnackBar(activity!!.findViewById(R.id.cart_parent_view), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
                }
            }

            override fun onFail(response: String?, requestType: RequestType?, error: KAError) {
                progressbarVisibility(false)
                // A network failure replaces the list with the error panel, whose retry button
                // calls getCartData again.
                showErrorView(null, error, REQUEST_TYPE_GET_CART_ITEMS, null)
            }
        }, RequestType.REQUEST_TYPE_CART_DETAILS, HashMap(), Constant.RETRY_COUNT)
    }

    /**
     * Sums test prices into a Long, e.g. 300 + 200 = 500; an empty test list gives 0.
     */
    private fun getFinalPrice(): Long {
        var finalPrice: Long = 0
        for (i in cartObject!!.tests!!.indices)
            finalPrice += cartObject!!.tests!![i]!!.price.toLong()
        return finalPrice
    }

    /**
     * Linear scan by objectId; tests with a null id never match, and baseObject must be non-null
     * once any test has an id.
     */
    private fun isAlreadyExists(baseObject: BaseObject?): Boolean {
        var isAlreadyExists = false
        for (i in cartObject!!.tests!!.indices) {
                if (cartObject!!.tests!![i]!!.objectId != null && cartObject!!.tests!![i]!!.objectId == baseObject!!.objectId) {
                    isAlreadyExists = true
                    break
            }
        }
        return isAlreadyExists
    }

    /**
     * True when there are beneficiaries and a coupon; otherwise it follows isHCAdded. E.g. 2
     * beneficiaries, no coupon, no hard copy gives false, and no beneficiaries with hard copy
     * added gives true.
     */
    private fun isShowTotal(): Boolean {
        return if ((cartObject!!.beneficiaries!!.isNotEmpty()) && (cartObject!!.couponCode != null && cartObject!!.couponCode!!.length > 0)) true else cartObject!!.isHCAdded
    }

    /**
     * The first call looks up the RecyclerView and builds CartAdapter with the click handler;
     * later calls only pass the new dataList and cartObject. The lambda reads the cartObject field
     * at click time, so it always acts on the latest cart. The beneficiary strip gets a new
     * adapter on every call.
     */
    private fun loadListView() {
        setListVisibility(true)
        if (cartRecycle == null) {
            if (view == null)
                return
            cartRecycle = view!!.findViewById(R.id.cartRecyle)
            val adapter = CartAdapter(dataList, cartObject!!, context!!, CartAdapter.OnItemClickListener { data ->
                        if (data.equals("HardCopy", ignoreCase = true)) {
                            addRemoveHC(!cartObject!!.isHCAdded)
                        } else if (data.equals("Referal", ignoreCase = true)) {
                            // Flips useReferCoins against the current state and sends the cart
                            // itself as the object, so the alter request uses the cart's objectId
                            // and labId.
                            cartObject!!.useReferCoins = if(cartObject!!.isReferralApplied) "0" else "1"
                            modifyCart(cartObject, ACTION_REFERRAL)
                        } else if (data.equals("ApplyCoupon", ignoreCase = true)) {
                            startValidCouponActivity()
                        } else if (data.equals("RemoveCoupon", ignoreCase = true)) {
                            deleteCoupon()
                        } else {
                            showDialog(cartObject!!.tests!![data.toInt()])
                        }
                    })
            cartAdapterNew = adapter

            val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            cartRecycle!!.layoutManager = linearLayoutManager
            cartRecycle!!.adapter = adapter
        }else{
            cartAdapterNew!!.setListData(dataList, cartObject!!)
            cartAdapterNew!!.notifyDataSetChanged()
        }

        if(context != null)
        {
            saveBeneficiaries.clear()
            if(cartObject!!.isSelfAdded)
            {
                // The self entry goes first, built from the cached login data; the cast throws if
                // nothing is cached under "login_data".
                val cacheUserData: LoginData = Database.getInstance().getCustomObject("login_data") as LoginData
                val message = mapUserData(Message(), cacheUserData)
                saveBeneficiaries.add(message)
            }
            for(i in cartObject!!.beneficiaries!!.indices)
            {
                val item  = cartObject!!.beneficiaries!![i]!!
                val message : Message = Message()
                message.user_id = item.objectId
                message.gender = item.gender
                // A null beneficiary name becomes an empty string.
                if(item.objectName == null)
                    message.name = ""
                else
                    message.name = item.objectName!!
                message.profile_pic = item.profilePic
                message.dob = item.dob
                saveBeneficiaries.add(message)
            }

            val linearHorizontalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            benificiaryRecycle!!.layoutManager = linearHorizontalLayoutManager
            benificiaryRecycle!!.adapter = CartBeneficiaryAdapter(saveBeneficiaries, context!!)
        }
    }

    /**
     * The new CartObject replaces the old one and sets the global item count. An empty cart resets
     * cart and lab ids to "0" and shows the empty-cart panel, since error is null. Otherwise it
     * stores the ids, fills the alert banner, and then runs createListData before loadListView,
     * because loadListView hands the freshly filled dataList to the adapter.
     */
    private fun manageCartData(jsonObject: JSONObject, requestType: Int) {
        cartObject = CartObject(jsonObject)
        Database.getInstance().cartItemCount = cartObject!!.tests!!.size
        if (cartObject!!.tests!!.isEmpty()) {
            Database.getInstance().cartItemCount = 0

            Database.cartId="0"
            Database.labId="0"
            showErrorView(null, null, requestType, null)
        } else {

            Database.cartId = cartObject!!.objectId

            Database.labId = cartObject!!.labData!!.objectId

            Database.labName = jsonObject.optString(cartObject!!.labData!!.objectName)

            // Alert views are looked up in the activity, not this fragment's view, and are skipped
            // when absent.
            val title = activity?.findViewById<TextView>(R.id.cart_alert_text_header)
            title?.text = cartObject?.alertData?.title

            val desc = activity?.findViewById<TextView>(R.id.cart_alert_text_desc)
            desc?.text = cartObject?.alertData?.desc

            val image = activity?.findViewById<ImageView>(R.id.cart_alert_image)
            // The image is shown only when both the view and a URL exist; otherwise it is hidden.
            if(image!= null && cartObject?.alertData?.url != null)
            {
                image.visibility= View.VISIBLE
                Glide.with(this).load(cartObject?.alertData?.url!!).into(image)
            }
            else
                image?.visibility = View.GONE

            createListData()
            loadListView()
        }
    }

    /**
     * Copies cached login fields onto the Message and returns the same instance; a null cached
     * name throws.
     */
    private fun mapUserData(userData: Message, cacheUserData: LoginData): Message {
        userData.name = cacheUserData.name!!
        userData.user_id = cacheUserData.userId
        userData.profile_pic = cacheUserData.profileURL
        userData.dob = cacheUserData.dob
        userData.gender = cacheUserData.gender
        return userData
    }

    /**
     * Sends an alter-cart request with the object's id and lab id, the action, the current cart id
     * and useReferCoins, all of which must be non-null. For an add, the list is hidden until the
     * response redraws it. Success applies the returned cart and then fetches it once more.
     * Failure shows the error panel with retry bound to the same object and action.
     */
    private fun modifyCart(selectedObject: BaseObject?, action: String) {
        if (action.equals(ACTION_ADD, ignoreCase = true))
            setListVisibility(false)
        val data = RequestData()
        data.setAlterCartData(selectedObject!!.objectId!!, selectedObject.labId!!, action, Database.cartId!!, selectedObject.useReferCoins!!)
        val dataMap = HashMap<String, String>()
        dataMap["data"] = data.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: RequestType?) {
                progressbarVisibility(false)
                try {
                    val jsonObject = JSONObject(response.toString())
                    if (!jsonObject.getBoolean("error"))
                    {
                        manageCartData(jsonObject, REQUEST_TYPE_MODIFY_CART_ITEMS)
                            getCartData()
                    }
                    else {
                        if (activity != null)
                            Utility.showSnackBar(activity!!.findViewById(R.id.cart_parent_view), jsonObject.optString("message"), Snackbar.LENGTH_LONG, null, null)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    if (activity != null)
                        Utility.showSnackBar(activity!!.findViewById(R.id.cart_parent_view), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
                }
            }

            override fun onFail(response: String?, requestType: RequestType?, error: KAError) {
                progressbarVisibility(false)
                showErrorView(selectedObject, error, REQUEST_TYPE_MODIFY_CART_ITEMS, action)
            }
        }, RequestType.REQUEST_TYPE_ALTER_CART, dataMap, Constant.RETRY_COUNT)
    }

    /**
     * Posts to the UI thread so it can be called from any callback; any exception from show or
     * dismiss is printed and swallowed.
     */
    private fun progressbarVisibility(state: Boolean) {
        try {
            if(activity != null)
            {
                activity!!.runOnUiThread {
                    if (state)
                        progressDialog?.show()
                    else
                        progressDialog?.dismiss()
                }
            }
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Picks one of three states. Error code "3" gets the no-internet message. Other errors get the
     * server-error icon. Everything else, an empty cart, gets the empty-cart text and an add-test
     * button.
     */
    private fun setError(error: KAError?) {
        if (view == null)
            return
        val description = errorView!!.findViewById<TextView>(R.id.errorDesc)
        val icon = errorView!!.findViewById<ImageView>(R.id.errorImg)
        // The button defaults to the retry label; only the empty-cart branch relabels it add_test,
        // and the showErrorView listener reads that label to choose between search and retry.
        var buttonView: Button? = null
        if (view != null) {
            buttonView = view!!.findViewById(R.id.errorBtn)
            buttonView!!.text = resources.getString(R.string.retry_button_text)
            buttonView.visibility = View.VISIBLE
        }
        if (error != null && error.errorCode.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true)) {  //No Internet Connection
            description.text = error.errorMsg
            icon.setImageResource(R.drawable.no_internet)
        } else if (error != null) {
            if (buttonView != null) {
                description.text = error.errorMsg
                icon.setImageResource(R.drawable.server_error)
            }
        } else {
            buttonView?.text = resources.getString(R.string.add_test)
            description.text = resources.getString(R.string.message_empty_cart)
            icon.setImageResource(R.drawable.blank_cart_icon)
        }
    }

    /**
     * true shows the cart and proceed views and hides the error panel; false does the reverse and
     * also hides the alert banner.
     */
    private fun setListVisibility(state: Boolean) {
        if (view == null)
            return
        // Looks up the same proceedLay id again from the current view, alongside the cached field.
        val actionButton = view!!.findViewById<RelativeLayout>(R.id.proceedLay)

        if (!state) {
            actionButton?.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
            proceedLay?.visibility = View.INVISIBLE
            orderHeader?.visibility = View.GONE
            cartRecycle?.visibility = View.GONE
            viewDealyAlert?.visibility = View.GONE
        } else {
            actionButton?.visibility = View.VISIBLE
            errorView?.visibility = View.GONE
            proceedLay?.visibility = View.VISIBLE
            orderHeader?.visibility = View.VISIBLE
            cartRecycle?.visibility = View.VISIBLE
            // The banner turns visible only for an active alert; this branch never hides it.
            if(cartObject != null && cartObject?.alertData != null && cartObject?.alertData!!.isActive) {
                viewDealyAlert?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Asks for confirmation before deleting a test. On yes it sends the delete and drops the first
     * selectedItems entry whose id matches, ignoring case. Breaking right after remove ends the
     * for-each loop before the iterator advances, so no ConcurrentModificationException is raised.
     */
    private fun showDialog(selectedObject: BaseObject) {
        if (context == null)
            return
        val alertDialogBuilder = AlertDialog.Builder(context!!)
        alertDialogBuilder.setTitle("Alert!")
        alertDialogBuilder.setIcon(R.drawable.warning_icon)
        alertDialogBuilder.setMessage(String.format(context!!.resources.getString(R.string.delete_message), selectedObject.objectName))
        alertDialogBuilder.setPositiveButton(R.string.yes) { dialog, id ->
            modifyCart(selectedObject, ACTION_DELETE)
            for (item in BookTestFragment.selectedItems) {
                if (selectedObject.objectId.equals(item.objectId, ignoreCase = true)) {
                    BookTestFragment.selectedItems.remove(item)
                    break
                }
            }
        }
        alertDialogBuilder.setNegativeButton(R.string.cancel) { dialog, id ->
        }
        val alert = alertDialogBuilder.create()
        alert.show()
    }

    /**
     * The listener is rebound on each call with this call's arguments, so retry repeats exactly
     * this request.
     */
    private fun showErrorView(selectedObject: BaseObject?, error: KAError?, requestType: Int, action: String?) {
        if (errorView == null) {
            if (view == null)
                return
            // The error view is looked up only on the first call. The button listener is set on
            // every call, so that retry repeats the request that failed last.
            errorView = view!!.findViewById(R.id.errorLay)
        }
        view?.findViewById<Button>(R.id.errorBtn)?.setOnClickListener { view ->
            val data = (view as Button).text
            // The add_test label appears only in the empty-cart state; it opens search without a
            // result code, so the cart reloads through onResume.
            if (data.toString().equals(resources.getString(R.string.add_test), ignoreCase = true)) {
                if (activity == null)
                    return@setOnClickListener
                val intent = Intent(activity, SearchTestActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("from", "Cart")
                startActivity(intent)
                if (activity != null)
                    activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            } else {
                if (requestType == REQUEST_TYPE_GET_CART_ITEMS) {
                    getCartData()
                } else {
                    // A failed modify with a null action makes retry do nothing.
                    if (action != null)
                        modifyCart(selectedObject, action)
                }
            }
        }
        // Exceptions from updating the panel are printed and swallowed, so a failure here cannot
        // crash a network callback.
        try {
            setListVisibility(false)
            setError(error)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }
    /**
     * Passes the current coupon code, or "" when none is set; assigning flags replaces any other
     * flags on the intent.
     */
    private fun startValidCouponActivity(){
        val couponIntent = Intent(context, ValidCouponActivity::class.java)
        couponIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        var couponCode = ""
        if(cartObject!!.couponCode != null && cartObject!!.couponCode!!.length > 0)
            couponCode = cartObject!!.couponCode!!
        couponIntent.putExtra("selected_coupon_id", couponCode)
        startActivityForResult(couponIntent, REQUEST_CODE_VIEW_COUPONS)
        if (activity != null)
            activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }
    /**
     * A search result is added when it is from the same lab and not already in the cart. A result
     * from another lab gets a warning dialog, with its own text for exclusive tests, whose
     * positive button still sends the add. A duplicate shows "<name> already added".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SEARCH && resultCode == Activity.RESULT_OK) {
            val selectedPopularObject = data!!.getParcelableExtra<BaseObject>("popular_test")

            val labId=cartObject!!.labData!!.labId

            if (!Utility.isSameLabId(labId,selectedPopularObject!!)) {
                var message: String = resources.getString(R.string.test_package_addition_failed_msg)
                if (selectedPopularObject.isExclusive)
                    message = resources.getString(R.string.test_package_addition_failed_msg_exclusive)
                var headMessage = ""
                if (context != null)
                    headMessage = context!!.resources.getString(R.string.test_package_addition_failed_msg_header)

                Utility.showDialog(context!!, selectedPopularObject, 0, headMessage, message, object : DialogCallback {
                    override fun onPositiveButton(selectedObject: BaseObject, position: Int) {
                        modifyCart(selectedObject, ACTION_ADD)
                    }

                    override fun onNegativeButton(selectedObject: BaseObject, position: Int) {
                    }
                })
            } else if (!isAlreadyExists(selectedPopularObject))
                modifyCart(selectedPopularObject, ACTION_ADD)
            else if (activity != null)
                Utility.showSnackBar(activity!!.findViewById(R.id.cart_parent_view), selectedPopularObject.objectName+" "+resources.getString(R.string.already_added), Snackbar.LENGTH_LONG, null, null)
        }  else if (requestCode == REQUEST_CODE_VIEW_COUPONS && resultCode == Activity.RESULT_OK) {
            // Coupon results are copied into cartObject with defaults for missing extras, but
            // getCartData replaces cartObject on success, so these values last only until that
            // fetch returns.
            cartObject!!.totalHCCharges = data!!.getIntExtra("hardcopy_charges", 0)
            cartObject!!.cartTotal= data.getIntExtra("carttotal", 0)
            cartObject!!.isHCAdded = data.getBooleanExtra("is_hardcopy_added", false)
            cartObject!!.couponCode = data.getStringExtra("coupon")
            cartObject!!.couponValue = data.getIntExtra("coupon_discount", 0)
            cartObject!!.isAllowedCOD=data.getBooleanExtra("is_allowed_cod", true)
            cartObject!!.isAllowedPrepaid=data.getBooleanExtra("is_allowed_prepaid", true)
            getCartData()
        }
    }

    /**
     * Hides the host's settings and tips items and adds the edit item, relabelled as add test.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val item = menu.findItem(R.id.action_settings)
        item?.isVisible = false
        inflater.inflate(R.menu.menu_edit, menu)
        addMenuItem = menu.findItem(R.id.menu_edit)
        addMenuItem?.title = resources.getString(R.string.add_test)
        val tips = menu.findItem(R.id.action_tips)
        tips?.isVisible = false
    }

    /**
     * Creates the progress dialog and caches views; cart data is not loaded here but in onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Analytics.logCartEvent()
        progressDialog = if (context != null) KAProgressDialog.progressDialog(context!!) else null
        val viewLay = inflater.inflate(R.layout.cart, container, false)
        setHasOptionsMenu(true)
        // The cast assumes the host activity is a BaseActivity.
        val actionBar = if (activity != null) (activity as BaseActivity?)!!.supportActionBar else null
        if (actionBar != null) {
            actionBar.title = "Cart"
            actionBar.subtitle = ""
        }
        finalPrice = viewLay.findViewById(R.id.finalPrice)
        proceedLay = viewLay.findViewById(R.id.proceedLay)
        orderHeader = viewLay.findViewById(R.id.orderHeader)
        viewDealyAlert = viewLay.findViewById(R.id.report_delayed_view)
        benificiaryRecycle= viewLay.findViewById(R.id.benificiaryRecycle)
        val beneficiary = viewLay.findViewById<Button>(R.id.single_text_header_btn_edit)
        listItems = ArrayList()
        // Proceed passes cartObject as it stands, which is still null if no load has finished.
        viewLay.findViewById<Button>(R.id.proceedBtn).setOnClickListener {
            val intent = Intent(activity, ConfirmActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("cart_object", cartObject)
            startActivity(intent)
            if (activity != null)
                activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }
        beneficiary.setOnClickListener {
            val beneficiaryActivity = Intent(context, BeneficiaryActivity::class.java)
            beneficiaryActivity.putExtra("cart_object", cartObject)
            beneficiaryActivity.putExtra("is_from_drawer", false)
            startActivityForResult(beneficiaryActivity, BENEFICIARY_ACTIVITY_START_CODE)
            if (activity != null)
                activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }
        return viewLay
    }

    /**
     * The edit item opens search for a result under REQUEST_CODE_SEARCH, so the chosen test comes
     * back to onActivityResult.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_edit) {
            val intent = Intent(activity, SearchTestActivity::class.java)
            intent.putExtra("from", "Cart")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivityForResult(intent, REQUEST_CODE_SEARCH)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Refetches on each resume, so returning from any screen started here reloads the cart.
     */
    override fun onResume() {
        super.onResume()
        getCartData()
    }

    /**
     * Row types for dataList: one test section and one finance section.
     */
    enum class CellType {
        CELL_TYPE_TEST,
        CELL_TYPE_FINANCE
    }

}
