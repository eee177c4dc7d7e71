/*
 * Loads the signed-in user's beneficiaries from the server and shows them in a RecyclerView with a
 * header cell and an item cell. The user ticks entries with checkboxes, and the menu's update
 * action posts that choice to the cart. On success it stores the chosen people as JSON in Database
 * and returns the cart total and the selection as the activity result. The shared state is
 * selectedIds: onCreateView seeds it from the launching intent, each load uses it to mark entries
 * as selected, and checkbox taps change it, so onCreateView must run before any network callback.
 * A failed request swaps the list for an error view whose retry button repeats a request.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.activity.NewBeneficiaryActivity
import com.pelrerix.adapter.BeneficiaryAdapter
import com.pelrerix.component.KACheckBox
import com.pelrerix.database.Database
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.CartObject
import com.pelrerix.model.CellData
import com.pelrerix.model.LoginData
import com.pelrerix.model.UserGroup
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class BeneficiaryFragment : Fragment() {


    private var beneficiaryRecycle: RecyclerView? = null

    /**
     * Backing list shared with the adapter; each load clears and refills it, and when the screen
     * was not opened from the drawer its first entry is the signed-in user with isOwner set.
     */
    private val beneficiaryList: ArrayList<BeneficiaryObject> = arrayListOf()
    private var adapterNew: BeneficiaryAdapter? = null
    private var progressDialog: Dialog? = null
    private var errorView: RelativeLayout? = null
    /**
     * Defaults to true and is overwritten from the "is_from_drawer" extra; false adds the self row
     * and the update menu item.
     */
    private var isFromDrawer: Boolean = true
    /**
     * Holds exactly two cells, one header and one item, rebuilt only when the RecyclerView is
     * first set up.
     */
    private val dataList = arrayListOf<CellData>()
    /**
     * Filled from "carttotal" on a successful cart update and returned as the "price" extra.
     */
    private var cartTotal: Int = 0
    /**
     * Null until onCreateView runs; every use dereferences it with !!, so callbacks arriving
     * before that would throw.
     */
    private var selectedIds: MutableList<String>? = null
    private var parentLay: LinearLayout? = null

    /**
     * Tags passed to showErrorView so the retry button knows which request to repeat.
     */
    private val REQUEST_TYPE_GET_BENEFICIARY = 1
    private val REQUEST_TYPE_ADD_BENEFICIARY = 2

    /**
     * Accumulates the people to persist; the self entry is added before the others, and the whole
     * list is serialized with gson.
     */
    private val saveBeneficiaries: ArrayList<UserGroup.Message> = ArrayList()
    private val gson: Gson = Gson()

    /**
     * Ordinals are stored as CellData.cellType ints: header is 0, item is 1.
     */
    enum class CellType {
        CELL_TYPE_HEADER, CELL_TYPE_ITEM
    }

    /**
     * Refuses an empty choice with a snackbar, otherwise sends self flag and selected ids to the
     * cart service and, on a success code, persists the choice and finishes the activity with a
     * result.
     */
    private fun addBeneficiriesToCart() {
        if (isEmptySelection()) {
            if (activity != null) {
                Utility.showSnackBar(activity!!.findViewById<View>(R.id.snackbar_layout),
                        resources.getString(R.string.error_empty_beneficiary),
                        Snackbar.LENGTH_LONG, null, null)
            }
            return
        }
        val reqData = RequestData()
        reqData.setBeneficiaryDataToCart(isSelfSelected(), getSelectedBeneficiaryIds())
        val params = HashMap<String, String>()
        // Only the "data" entry built by RequestData is sent, as its string form under the same
        // key.
        params["data"] = reqData.data["data"].toString()
        progressbarVisibility(true)

        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val jsonObject = JSONObject(response.toString())
                    val responseCode = jsonObject.optString("responsecode")
                    // The code match ignores case; any other code keeps the screen open and shows
                    // the generic error.
                    if (responseCode != null && responseCode.equals("KLRES000", true)) {
                        val dataObj = jsonObject.optJSONObject("data")
                        // A missing "data" object throws here and lands in the catch below, which
                        // only prints the trace.
                        cartTotal = dataObj!!.optInt("carttotal")
                        // Self is built from the stored login data rather than from the list,
                        // because the list's own self row is skipped in the loop below.
                        if (isSelfSelected()) {
                            val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
                            val userData = mapUserData(UserGroup.Message(), loginData)
                            saveBeneficiaries.add(userData)
                        }
                        for (beneficiary in beneficiaryList) {
                            if (!beneficiary.isOwner && beneficiary.isSelected) {

                                val user = UserGroup.Message()
                                user.user_id = beneficiary.objectId
                                user.gender = beneficiary.gender
                                user.name = beneficiary.objectName!!
                                user.profile_pic = beneficiary.profilePic
                                user.dob = beneficiary.dob
                                saveBeneficiaries.add(user)

                            }
                        }
                        // The JSON is stored before the activity finishes, so it holds the self
                        // entry first and then the ticked beneficiaries.
                        Database.selectedBeneficiaryList = gson.toJson(saveBeneficiaries)
                        setAndFinishActivity()

                    } else if (activity != null) {
                        Utility.showSnackBar(activity!!.findViewById<View>(R.id.snackbar_layout),
                                resources.getString(R.string.error_generic),
                                Snackbar.LENGTH_LONG, null, null)
                    }
                    // Also runs after setAndFinishActivity, pushing the current lists into the
                    // adapter while the activity is finishing.
                    setupListView()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFail(errorMsg: String?, type: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                showErrorView(error, REQUEST_TYPE_ADD_BENEFICIARY)
            }
        }, Request.RequestType.REQUEST_TYPE_UPDATE_BENEFICIERY_TO_CART, params, Constant.RETRY_COUNT)
    }

    /**
     * Fetches the sub-users, rebuilds beneficiaryList with their selection restored from
     * selectedIds, and shows the list; the server's response order is kept.
     */
    private fun getAllBeneficiary() {
        progressbarVisibility(true)

        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                progressbarVisibility(false)
                try {

                    beneficiaryList.clear()
                    // Outside the drawer flow the self row is inserted first, so it stays at index
                    // 0 even when the server returns no entries.
                    if (!isFromDrawer) {
                        beneficiaryList.add(getSelf())
                    }
                    val jsonObject = JSONObject(response.toString())
                    val responseCode = jsonObject.optString("responsecode")
                    if (responseCode != null && responseCode.equals("KLRES000", true)) {
                        val beneficiaries = jsonObject.optJSONArray("data")
                        if (beneficiaries != null && beneficiaries.length() != 0) {
                            for (i in 0 until beneficiaries.length()) {
                                val beneficiaryObject = beneficiaries.getJSONObject(i)
                                val beneficiary = BeneficiaryObject(beneficiaryObject)
                                // Matching ignores case: with selectedIds ["AB12"], a server entry
                                // with id "ab12" comes up ticked.
                                for (id in selectedIds!!) {
                                    if (beneficiary.objectId.equals(id, true)) {
                                        beneficiary.isSelected = true
                                        break
                                    }
                                }
                                beneficiaryList.add(beneficiary)
                            }
                        }
                    } else if (activity != null) {
                        Utility.showSnackBar(activity!!.findViewById<View>(R.id.snackbar_layout),
                                resources.getString(R.string.error_generic),
                                Snackbar.LENGTH_LONG, null, null)
                    }
                    // The list is shown even after a non-success code, then holding only the self
                    // row or nothing.
                    setListVisibility(true)
                    setupListView()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFail(errorMsg: String?, type: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                showErrorView(error, REQUEST_TYPE_GET_BENEFICIARY)
            }
        }, Request.RequestType.REQUEST_TYPE_GET_SUB_USERS, hashMapOf(), Constant.RETRY_COUNT)
    }

    /**
     * Owner rows are left out, so the signed-in user's own row never appears here.
     */
    private fun getSelectedBeneficiary(): ArrayList<BeneficiaryObject> {
        val list: ArrayList<BeneficiaryObject> = arrayListOf()
        for (beneficiary in beneficiaryList) {
            if (!beneficiary.isOwner && beneficiary.isSelected)
                list.add(beneficiary)
        }
        return list
    }

    private fun getSelectedBeneficiaryIds(): ArrayList<String> {
        val list: ArrayList<String> = arrayListOf()
        for (beneficiary in beneficiaryList) {
            if (!beneficiary.isOwner && beneficiary.isSelected)
                // A ticked entry without an id throws on !!.
                list.add(beneficiary.objectId!!)
        }
        return list
    }


    /**
     * Builds a row for the signed-in user from the stored login data; its tick state mirrors
     * whether that user's id is in selectedIds.
     */
    private fun getSelf(): BeneficiaryObject {
        val beneficiary = BeneficiaryObject()
        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        beneficiary.objectName = loginData.name
        beneficiary.objectId = loginData.userId
        beneficiary.gender = loginData.gender
        beneficiary.dob = loginData.dob
        beneficiary.isOwner = true
        beneficiary.setSelected(isSelfSelected())
        return beneficiary
    }

    /**
     * True only when neither the user nor any other beneficiary is ticked.
     */
    private fun isEmptySelection(): Boolean {
        return !isSelfSelected() && getSelectedBeneficiaryIds().isEmpty()
    }

    /**
     * Reads the login data on each call and compares ids ignoring case, so it reflects the latest
     * checkbox taps.
     */
    private fun isSelfSelected(): Boolean {
        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        for (id in selectedIds!!) {
            if (id.equals(loginData.userId, true))
                return true
        }

        return false
    }

    /**
     * Fills the given message in place and returns it; a null login name throws on !!.
     */
    private fun mapUserData(userData: UserGroup.Message, loginData: LoginData): UserGroup.Message {
        userData.name = loginData.name!!
        userData.user_id = loginData.userId
        userData.profile_pic = loginData.profileURL
        userData.dob = loginData.dob
        userData.gender = loginData.gender
        return userData
    }

    /**
     * Network callbacks may come off the main thread, so showing or hiding is posted to the UI
     * thread; when the fragment is detached, activity is null and nothing happens.
     */
    private fun progressbarVisibility(visibility: Boolean) {
        try {
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    if (visibility) {
                        progressDialog?.show()
                    } else {
                        progressDialog?.dismiss()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns "price", "beneficiaries" and "is_self_selected" to the caller, then closes the host
     * activity.
     */
    private fun setAndFinishActivity() {
        val intent = Intent()
        intent.putExtra("price", cartTotal)
        val beneficiaries = getSelectedBeneficiary()
        // Removes at most one non-owner row whose id matches the user's; the break is needed
        // because continuing to iterate after remove would throw ConcurrentModificationException.
        for (beneficiary in beneficiaries) {
            val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
            if (beneficiary.objectId.equals(loginData.userId, true)) {
                beneficiaries.remove(beneficiary)
                break
            }
        }
        intent.putParcelableArrayListExtra("beneficiaries", beneficiaries)
        intent.putExtra("is_self_selected", isSelfSelected())
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }


    /**
     * Chooses text and icon: no network shows the error message with the no_internet icon;
     * otherwise an empty list shows the empty-beneficiary text with retry hidden; otherwise the
     * error message with the server_error icon.
     */
    private fun setError(e: KAError?) {
        val errorText = errorView!!.findViewById<TextView>(R.id.error_text_view)
        val icon = errorView!!.findViewById<ImageView>(R.id.error_icon)
        view?.let {
            val tryAgain = it.findViewById<Button>(R.id.errot_btn_retry)
            val res: Int
            tryAgain.visibility = View.VISIBLE
            if (e != null && e.errorCode.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true)) {
                errorText.text = e.errorMsg
                res = R.drawable.no_internet
            } else {
                if (beneficiaryList.isEmpty()) {
                    errorText.text = resources.getString(R.string.message_empty_beneficiary)
                    res = R.drawable.group_user
                    tryAgain.visibility = View.GONE
                } else {
                    if (e == null) {
                        // With a non-empty list and no error, leaves the text and icon as they
                        // were.
                        return@let
                    } else
                        errorText.text = e.errorMsg

                    res = R.drawable.server_error
                }
            }
            icon.setImageResource(res)
        }
    }

    /**
     * Switches between the list container and the error view; parentLay is touched only once the
     * RecyclerView exists, and hiding the list also hides the empty-list layout.
     */
    private fun setListVisibility(isVisible: Boolean) {
        if (!isVisible) {
            beneficiaryRecycle?.let {
                parentLay!!.visibility = View.GONE
                val benfErrorView = view!!.findViewById<LinearLayout>(R.id.error_view_empty_beneficiary)
                benfErrorView.visibility = View.GONE
            }
            errorView?.visibility = View.VISIBLE
        } else {
            beneficiaryRecycle?.let {
                parentLay!!.visibility = View.VISIBLE
            }
            errorView?.visibility = View.GONE
        }
    }

    /**
     * First call finds the RecyclerView, builds the two cells and the adapter; later calls only
     * push the current lists through setListData. Returns early when no activity is attached.
     */
    private fun setupListView() {
        if (beneficiaryRecycle == null) {
            activity?.let {
                beneficiaryRecycle = it.findViewById(R.id.beneficiaryRecycle)

                dataList.clear()
                CellData().apply {
                    this.cellType = CellType.CELL_TYPE_HEADER.ordinal
                    dataList.add(this)
                }

                CellData().apply {
                    this.cellType = CellType.CELL_TYPE_ITEM.ordinal
                    dataList.add(this)
                }
                val listener: BeneficiaryAdapter.OnItemClickListener = object : BeneficiaryAdapter.OnItemClickListener {
                    override fun onItemClick(pos: Int, beneficiaryObject: BeneficiaryObject?, data: CellData?, view: View?) {
                        when {
                            data == null -> return
                            // The header cell opens the add screen; the return skips the adapter
                            // refresh.
                            data.cellType == CellType.CELL_TYPE_HEADER.ordinal -> {
                                val intent = Intent(context, NewBeneficiaryActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                activity?.apply {
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                                }
                                return
                            }
                            // Toggles the tick and keeps selectedIds in step: id "X" not yet
                            // listed becomes ticked and is added, and a second tap unticks it and
                            // removes it. The contains and remove checks are case-sensitive,
                            // unlike the matching during load.
                            view is KACheckBox -> {
                                if (beneficiaryObject != null) {
                                    beneficiaryObject.isSelected = !beneficiaryObject.isSelected
                                    if (selectedIds!!.contains(beneficiaryObject.objectId)) {
                                        if (!beneficiaryObject.isSelected)
                                            selectedIds!!.remove(beneficiaryObject.objectId)
                                    } else {
                                        if (beneficiaryObject.isSelected)
                                            selectedIds!!.add(beneficiaryObject.objectId!!)
                                    }
                                }

                            }
                            // Opens the same screen in edit mode with the tapped beneficiary;
                            // onResume reloads the list on return.
                            view is ImageView -> {
                                // Edit
                                val intent = Intent(context, NewBeneficiaryActivity::class.java)
                                intent.putExtra("isEdit", true)
                                intent.putExtra("beneficiary", beneficiaryObject)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                activity?.apply {
                                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                                }
                            }
                            else -> return
                        }

                        // Reached only after a checkbox or edit tap, since the other branches
                        // return first.
                        adapterNew!!.notifyDataSetChanged()
                    }

                }
                adapterNew = BeneficiaryAdapter(dataList, beneficiaryList, it, isFromDrawer, listener)
                val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                beneficiaryRecycle!!.layoutManager = linearLayoutManager
                beneficiaryRecycle!!.adapter = adapterNew
            } ?: return
        } else {
            adapterNew!!.setListData(dataList, beneficiaryList)
        }
        // The empty layout shows only when beneficiaryList is empty, including after a non-success
        // response outside the drawer flow with no self row added.
        view?.let {
            val emptyLay = it.findViewById<LinearLayout>(R.id.error_view_empty_beneficiary)
            emptyLay.visibility = if (view != null && beneficiaryList.isEmpty()) View.VISIBLE
            else View.GONE
        }
    }

    /**
     * The retry listener is attached only while errorView is still null, and it captures the
     * requestType passed on that call.
     */
    private fun showErrorView(e: KAError?, requestType: Int) {
        // Nothing is shown once the view is gone, e.g. after the user left while the request ran.
        view ?: return
        if (errorView == null && view != null) {
            errorView = view!!.findViewById(R.id.error_relative_layout)
            val tryAgain = view!!.findViewById<Button>(R.id.errot_btn_retry)
            tryAgain.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (requestType == REQUEST_TYPE_GET_BENEFICIARY)
                        getAllBeneficiary()
                    else
                        addBeneficiriesToCart()
                }
            })
        }
        // Hides the list before filling in the error text, so setError sees the current
        // beneficiaryList.
        setListVisibility(false)
        setError(e)
    }


    /**
     * The update item is inflated only outside the drawer flow and retitled from resources; the
     * tips item is hidden whenever present.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!isFromDrawer) {
            inflater.inflate(R.menu.menu_edit, menu)
            val menuItem = menu.findItem(R.id.menu_edit)
            activity?.let {
                menuItem.title = it.resources.getString(R.string.update)
            }
        }
        menu.findItem(R.id.action_tips)?.let {
            it.isVisible = false
        }
        super.onCreateOptionsMenu(menu, inflater)
    }


    /**
     * Sets up the action bar, cart badge and progress dialog, and seeds selectedIds with the
     * user's id when the passed cart object says self was already added.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.beneficiary_fragment, container, false)
        var supportAction: ActionBar? = null

        if (activity != null) {
            supportAction = (activity as BaseActivity).supportActionBar
            (activity as BaseActivity).setBadge(Database.getInstance().cartItemCount)
        }
        supportAction?.apply {
            setSubtitle("")
            title = context!!.resources.getString(R.string.add_beneficiary)
        }

        progressDialog = context?.let { KAProgressDialog.progressDialog(it) }
        selectedIds = arrayListOf()
        // activity!! throws if the fragment is not attached; missing extras leave isFromDrawer at
        // true.
        activity!!.intent.extras?.let {
            isFromDrawer = it.getBoolean("is_from_drawer")
            val cartObj = it.getParcelable<CartObject>("cart_object")
            if (cartObj != null && cartObj.isSelfAdded) {
                val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
                selectedIds!!.add(loginData.userId!!)
            }
        }
        parentLay = rootView.findViewById<LinearLayout>(R.id.linearlayout_parentt)

        setHasOptionsMenu(true)

        return rootView
    }

    /**
     * The update item starts the cart update; the selection is still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_edit -> {
                addBeneficiriesToCart()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Reloads on every resume, so adds and edits made in the beneficiary screen appear on return.
     */
    override fun onResume() {
        super.onResume()
        getAllBeneficiary()
    }
}
