/*
 * Runs a health dashboard screen. It shows the logged-in user or a chosen beneficiary as a list of
 * section cells, adds tests and packages to the cart, and keeps the cart badge and selected
 * beneficiaries current. onActivityCreated builds an empty dashBoardModel, the adapter and the
 * tips bottom sheet, then calls loadDashBoard, which asks for trending data. That reply, or its
 * failure, starts the upcoming/key-area, latest-report and popular test/package requests. Each
 * reply writes its own part of dashBoardModel and calls createDataList, which rebuilds the shared
 * dataList and notifies the adapter. The companion fields are static, so their contents outlive
 * any single fragment instance.
 */
package com.pelrerix.fragment

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.activity.CartActivity
import com.pelrerix.activity.DashBoardEditTestActivity
import com.pelrerix.activity.DashBoardProfileEditActivity
import com.pelrerix.activity.PackageDetailsActivity
import com.pelrerix.activity.ReportViewerActivity
import com.pelrerix.activity.SearchTestActivity
import com.pelrerix.adapter.BookTestFragmentAdapter
import com.pelrerix.adapter.BookTestFragmentAdapter.OnItemClickListener
import com.pelrerix.database.Database
import de.hdodenhof.circleimageview.CircleImageView
import com.pelrerix.misc.Constant
import com.pelrerix.misc.CustomLinearLayoutManager
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.LockableBottomSheetBehaviourNew
import com.pelrerix.misc.Utility
import com.pelrerix.model.BaseObject
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.CellData
import com.pelrerix.model.CityObject
import com.pelrerix.model.DashBoardAPIModel
import com.pelrerix.model.DashBoardModel
import com.pelrerix.model.ErrorModel
import com.pelrerix.model.LoginData
import com.pelrerix.model.PopularTestPkgModel
import com.pelrerix.model.ReportDetails
import com.pelrerix.model.ReportModel
import com.pelrerix.model.TestData
import com.pelrerix.model.TipObject
import com.pelrerix.model.TrendingReportModel
import com.pelrerix.model.TrendingReportModel.TrendingData
import com.pelrerix.model.UserGroup
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener.Responsebridge
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements Responsebridge so that the dashboard requests which pass this fragment as their
 * listener report back to onSuccess and onFail below, which branch on the request type.
 */
class BookTestFragment : Fragment(), Responsebridge {

    /**
     * Set to "TEST" or "PKG" by the add-test and add-package clicks before saveCartItems runs; the
     * save reply reads it to choose which popular list to search for the product name.
     */
    private var pkgOrTest: String = ""
    /**
     * One map is shared by every request that passes it. loadDashBoard puts the dashboard JSON
     * under "data", so each later request sends whatever body was put there last; the map stays
     * empty if loadDashBoard returned at its network check.
     */
    private val payloadData = HashMap<String, String>()
    /**
     * The adapter receives this list by reference, so createDataList clears and refills it in
     * place and then notifies the adapter instead of building a new list.
     */
    private val dataList = ArrayList<CellData>()
    private val gson = Gson()
    /**
     * Filled in onCreateView with the theme's action bar size converted to pixels.
     */
    private var actionbarheight: Int = 0
    /**
     * Created in onCreateView; while it is null, the safe calls in progressbarVisibility do
     * nothing.
     */
    private var progressDialog: Dialog? = null
    /**
     * True after a "book again" click and false after add-test or add-package. It decides whether
     * a successful beneficiary update opens CartActivity or the screen stays put with a snackbar
     * and a badge update.
     */
    private var shouldShowCart: Boolean = false
    /**
     * Assigned in onActivityCreated; expandCloseSheet or the touch listener would throw
     * UninitializedPropertyAccessException before that.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>
    var tipHeader: String? = null
    var tipFooter: String? = null
    /**
     * expandCloseSheet opens or closes the sheet only while this list holds at least one item.
     */
    var tips: ArrayList<BaseObject>  = ArrayList()
    /**
     * Request codes for startActivityForResult, which onActivityResult tells apart: 201 for the
     * profile picker and 202 for the test editor.
     */
    private val resultUserGroup = 201
    private val resultChangeTest = 202
    /**
     * The person whose dashboard is shown. loadDashBoard, the broadcast receiver and
     * onActivityResult replace it.
     */
    private lateinit var userModel: UserGroup.Message
    /**
     * Shared with the adapter. Each network reply overwrites only its own part: trend model,
     * report model, popular model, upcoming tests or key areas.
     */
    private lateinit var dashBoardModel: DashBoardModel
    /**
     * Raw JSON from the upcoming/key-area reply. An empty object ("{}" has length 0) makes
     * createDataList leave the matching section out.
     */
    private lateinit var keyUpcomingJsonObject: JSONObject
    private lateinit var keyImprovmentJsonObject: JSONObject
    private var bookTestFragmentAdapter: BookTestFragmentAdapter? = null
    /**
     * Rebuilt by getAllBeneficiary from the beneficiaries the server marks as selected, then sent
     * by addBeneficiariesToCart.
     */
    private val selectedBeneficiaryId = ArrayList<String>()
    private var isSelf: Boolean = false
    /**
     * Registered in onActivityCreated and unregistered in onDestroy through the same local
     * broadcast manager.
     */
    private val listener = BeneficiaryBroadcastReceiver()
    private val selectedBeneficiaryList = ArrayList<UserGroup.Message>()

    /**
     * Both are looked up in onPrepareOptionsMenu; animateCartCount uses tvCartCount, so it relies
     * on the menu having been prepared first.
     */
    private lateinit var ivCartImage: ImageView
    private lateinit var tvCartCount: TextView

    /**
     * Tells the server which people the cart is for. If the shown person is not the logged-in
     * user, their id is added to the selected ids; otherwise isSelf is set instead. A KLRES000
     * reply opens CartActivity only when shouldShowCart is set, any other code shows the generic
     * error snackbar, and the progress dialog is hidden on every path.
     */
    private fun addBeneficiariesToCart() {
        if (!isSelfSelected()) {
            selectedBeneficiaryId.add(userModel.user_id!!)
        } else {
            isSelf = true
        }
        val data = RequestData()
        data.setBeneficiaryDataToCart(isSelf, selectedBeneficiaryId)
        val map = HashMap<String, String>()
        // Only the "data" entry of the RequestData map is sent, as its string form.
        map["data"] = data.data["data"].toString()

        progressbarVisibility(true)
        WebRepo.callService(object : Responsebridge {
            override fun onFail(errorMsg: String?, type: RequestType?, error: KAError) {
                progressbarVisibility(false)
            }

            override fun onSuccess(response: JsonElement?, type: RequestType?) {
                try {
                    val jsonObject = JSONObject(response.toString())

                    // The comparison ignores case, so "klres000" also counts as success.
                    if (jsonObject.optString("responsecode").equals("KLRES000", true)) {
                        if (shouldShowCart) {
                            val i = Intent(activity, CartActivity::class.java)
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(i)
                            activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                        }
                    } else {
                        if (activity != null) {
                            val coordinatorLayout = this@BookTestFragment.activity!!.findViewById<View>(R.id.snackbar_layout)
                            val errorMsg = resources.getString(R.string.error_generic)
                            Utility.showSnackBar(coordinatorLayout, errorMsg, Snackbar.LENGTH_LONG, null, null)
                        }
                    }
                    progressbarVisibility(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    progressbarVisibility(false)
                }
            }
        }, RequestType.REQUEST_TYPE_UPDATE_BENEFICIERY_TO_CART, map, Constant.RETRY_COUNT)
    }

    /**
     * Flips the cart count like a card in two 300 ms halves. It turns 0 to 90 degrees until the
     * view is edge-on, jumps to -90, then turns back to 0, for 600 ms in total. withEndAction and
     * withLayer need API 16, so older devices get no animation.
     */
    private fun animateCartCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            tvCartCount.animate().withLayer().rotationY(90f)
                .setDuration(300)
                .withEndAction {
                    tvCartCount.rotationY = -90f

                    // animate from -90 to 0 degrees for flip from back to front effect
                    tvCartCount.animate().withLayer().rotationY(0f)
                        .setDuration(300)
                        .start()
                }
                .start()
        }
    }

    /**
     * Rebuilds dataList in a fixed order: profile, trend graph, upcoming tests, latest report, key
     * areas, popular packages, popular tests. Profile is always present; every other cell needs
     * its data to be present. For example, with no trend data, upcoming tests present and no
     * report, up_test lands at index 1 and only that row is rebound.
     */
    private fun createDataList(section: String) {
            // resources needs an attached fragment, so when detached the list and the adapter are
            // left untouched.
            if (activity != null){
                // The cell-type sequence is saved before the list is cleared so the refresh step
                // below can tell whether a section appeared or vanished.
                val oldTypes = dataList.map { it.cellType }
                dataList.clear()
                var data = CellData()
                data.name = resources.getString(R.string.action_profile)
                data.placeholder = resources.getString(R.string.action_profile)
                data.cellType = CellType.CELL_TYPE_PROFILE.ordinal
                dataList.add(data)

                val trendModel = dashBoardModel.message.trendingReportModel
                // trending_data has already passed filterTrendList, so the graph cell appears only
                // when at least one trend is a favourite.
                if (trendModel != null && !trendModel.message.trending_data.isEmpty()) {
                    data = CellData()
                    data.name = resources.getString(R.string.your_dashboard)
                    data.placeholder = resources.getString(R.string.your_dashboard)
                    data.cellType = CellType.CELL_TYPE_GRAPH.ordinal
                    dataList.add(data)
                }

                if (keyUpcomingJsonObject.length() != 0) {
                    data = CellData()
                    data.placeholder = resources.getString(R.string.up_test)
                    data.cellType = CellType.CELL_TYPE_UP_TEST.ordinal
                    dataList.add(data)
                }

                val reportModel = dashBoardModel.message.reportModel
                if (reportModel?.message != null && !reportModel.message.isEmpty()) {
                    data = CellData()
                    data.placeholder = resources.getString(R.string.latest_repo)
                    data.cellType = CellType.CELL_TYPE_LATEST_REPORT.ordinal
                    dataList.add(data)
                }

                // The key-area cell needs a non-empty object whose "tests" key is present and not
                // JSON null.
                if (keyImprovmentJsonObject.length() != 0) {
                    if (!keyImprovmentJsonObject.isNull("tests")) {
                        data = CellData()
                        data.placeholder = resources.getString(R.string.key_area)
                        data.cellType = CellType.CELL_TYPE_IMPROVEMENT_AREA.ordinal
                        dataList.add(data)
                    }
                }

                val popularTestPkgModel = dashBoardModel.message.popularTestPkgModel
                // Packages and tests give separate cells, so getPopularTestAndPackages refreshes
                // each of them by its own placeholder.
                if (popularTestPkgModel != null) {
                    if  (!popularTestPkgModel.message.packages.isEmpty()) {
                        data = CellData()
                        data.placeholder = resources.getString(R.string.popular_packages)
                        data.cellType = CellType.CELL_TYPE_POPULAR_PKG.ordinal
                        dataList.add(data)
                    }

                    if (!popularTestPkgModel.message.tests.isEmpty()) {
                        data = CellData()
                        data.placeholder = resources.getString(R.string.popular_blood_test)
                        data.cellType = CellType.CELL_TYPE_POPULAR_TEST.ordinal
                        dataList.add(data)
                    }
                }

                // refresh only the cell whose placeholder matches the given section
                var position = 0
                val size = dataList.size
                var i = 0
                while (i < size) {
                    if (section == dataList[i].placeholder) {
                        position = i
                        break
                    }
                    i++
                }

                // If no cell carries section, position stays 0 and the profile cell is refreshed
                // instead. Since placeholders are compared, two sections with the same string
                // would refresh only the first. A section that came or went refreshes the whole
                // list, because the rows after it moved.
                if (dataList.map { it.cellType } != oldTypes) bookTestFragmentAdapter?.notifyDataSetChanged()
                else bookTestFragmentAdapter?.notifyItemChanged(position)
            }
    }

    // keeps only the trends the user marked as favourite
    private fun filterTrendList(list: List<TrendingData>?): List<TrendingData> {
        // Keeps input order: [A favourite, B not, C favourite] gives [A, C]. An empty list gives
        // an empty list, and a null list makes the !! throw NullPointerException.
        val favourites = java.util.ArrayList<TrendingData>()
        for (t in list!!) {
            if (t.is_favourite) {
                favourites.add(t)
            }
        }
        return favourites
    }

    /**
     * Reloads which people are selected for the cart. Both selections are cleared only once a
     * reply arrives, so a failed request leaves them as they were. On success the logged-in user
     * comes first when user_added_to_cart is exactly "1", followed by each beneficiary flagged as
     * selected.
     */
    private fun getAllBeneficiary() {
        WebRepo.callService(object : Responsebridge {
            override fun onFail(errorMsg: String?, type: RequestType?, error: KAError) {

            }

            override fun onSuccess(response: JsonElement?, type: RequestType?) {
                try {
                    // On a non-success response code both lists stay empty and
                    // Database.selectedBeneficiaryList is not rewritten.
                    selectedBeneficiaryId.clear()
                    selectedBeneficiaryList.clear()

                    val jsonObject = JSONObject(response.toString())
                    val responseCode = jsonObject.optString("responsecode")
                    if (responseCode != null && responseCode.equals("KLRES000", true)) {

                        isSelf = jsonObject.optString("user_added_to_cart") == "1"
                        if (isSelf) {
                            val db = Database.getInstance()
                            // A missing or differently typed login_data object makes this cast
                            // throw, which the catch below absorbs.
                            val userModel: LoginData =
                                db.getCustomObject("login_data") as LoginData
                            val message = UserGroup.Message()
                            selectedBeneficiaryList.add(mapUserData(message, userModel))
                        }

                        val dataArray = jsonObject.optJSONArray("data")
                        if (dataArray != null && dataArray.length() != 0) {

                            val length = dataArray.length()
                            for (i in 0 until length) {
                                val dataObj = dataArray.getJSONObject(i)
                                val beneficiary = BeneficiaryObject(dataObj)
                                if (beneficiary.isSelected) {
                                    selectedBeneficiaryId.add(beneficiary.objectId!!)
                                    val message = UserGroup.Message()
                                    message.user_id = beneficiary.objectId
                                    message.gender = beneficiary.gender
                                    message.name = beneficiary.objectName!!
                                    message.profile_pic = beneficiary.profilePic
                                    message.dob = beneficiary.dob
                                    selectedBeneficiaryList.add(message)
                                }
                            }
                            // The JSON is stored only when the data array is non-empty, so a reply
                            // carrying only the self entry leaves the previously stored value in
                            // place.
                            val json: String = gson.toJson(selectedBeneficiaryList)
                            Database.selectedBeneficiaryList = json
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, RequestType.REQUEST_TYPE_GET_SUB_USERS, payloadData, Constant.RETRY_COUNT)
    }


    /**
     * The reply goes to AppConfigListener, not to this fragment's onSuccess.
     */
    private fun getAppConfiguration() {
        WebRepo.callService(
            AppConfigListener(),
            RequestType.REQUEST_TYPE_APP_CONFIGURATION,
            payloadData,
            3
        )
    }

    /**
     * Refreshes cart state whenever the screen resumes. When "error" is false, the cart id and lab
     * id are reset to "0" and the count to 0, then replaced from the reply if the message array is
     * non-empty. The items are parsed into selectedItems, and the count feeds the badge and
     * Database. When "error" is true, the server's message is shown in a snackbar.
     */
    private fun getCartItems() {
        WebRepo.callService(object : Responsebridge {
            override fun onFail(errorMsg: String?, type: RequestType?, error: KAError) {
                progressbarVisibility(false)
            }

            override fun onSuccess(response: JsonElement?, type: RequestType?) {
                var jsonObject: JSONObject

                try {
                    jsonObject = JSONObject(response.toString())

                    // getBoolean throws JSONException if "error" is missing or not a boolean,
                    // which leads to the generic snackbar in the catch.
                    if (!jsonObject.getBoolean("error")) {
                        val jsonArray: JSONArray? = jsonObject.optJSONArray("message")
                        // Resetting first means an empty cart leaves cartId and labId as "0"
                        // rather than the values from an earlier cart.
                        Database.cartId = "0"
                        Database.labId = "0"
                        val cartItemCnt: Int
                        if (jsonArray != null && jsonArray.length() != 0) {
                            Database.cartId = jsonObject.optString("cart_id")
                            Database.labId = jsonObject.optString("pathlab_id")
                            val cartArray = jsonObject.optJSONArray("message")
                            parseCartData(cartArray)
                            cartItemCnt = cartArray.length()
                        } else {
                            cartItemCnt = 0
                        }
                        if (activity != null) {
                            (activity as BaseActivity).setBadge(cartItemCnt)
                        }
                        Database.getInstance().cartItemCount = cartItemCnt
                        Database.getInstance().isCartUpdated = false
                    } else {
                        progressbarVisibility(false)
                        if (activity != null) {
                            val coordinatorLayout = this@BookTestFragment.activity!!.findViewById<View>(R.id.snackbar_layout)
                            Utility.showSnackBar(
                                coordinatorLayout,
                                jsonObject.optString("message"),
                                Snackbar.LENGTH_LONG,
                                null,
                                null
                            )
                        }
                    }
                } catch (e: JSONException) {
                    progressbarVisibility(false)
                    e.printStackTrace()
                    if (activity != null) {
                        val coordinatorLayout = this@BookTestFragment.activity!!.findViewById<View>(R.id.snackbar_layout)
                        val errorMsg = resources.getString(R.string.error_generic)
                        Utility.showSnackBar(coordinatorLayout, errorMsg, Snackbar.LENGTH_LONG, null, null)
                    }
                }

            }
        }, RequestType.REQUEST_TYPE_CART_DETAILS, payloadData, Constant.RETRY_COUNT)
    }

    /**
     * Parses the whole reply with Gson into PopularTestPkgModel and stores it. createDataList then
     * runs once per section: the first call may see new cell types and refresh the whole list, and
     * the second then sees no type change and rebinds just the packages row. The progress dialog
     * is hidden after the try on every path.
     */
    private fun getPopularTestAndPackages() {
        WebRepo.callService(object : Responsebridge {
            override fun onFail(errorMsg: String?, type: RequestType?, error: KAError) {
                progressbarVisibility(false)
            }

            override fun onSuccess(response: JsonElement?, type: RequestType?) {

                try {
                    val jsonObject = JSONObject(response.toString())

                    if (!jsonObject.getBoolean("error")) {

                        val popularModel = gson.fromJson(response.toString().trim(),
                            PopularTestPkgModel::class.java)
                        dashBoardModel.message.popularTestPkgModel = popularModel
                        createDataList(context!!.resources.getString(R.string.popular_blood_test))
                        createDataList(context!!.resources.getString(R.string.popular_packages))
                    }

                } catch (e: Exception) {
                    progressbarVisibility(false)
                    e.printStackTrace()
                }
                progressbarVisibility(false)
            }
        }, RequestType.REQUEST_TYPE_POPULAR_TESTS_PACKAGES, payloadData, Constant.RETRY_COUNT)
    }


    /**
     * The reply is handled by TipsResponseListener, which is given this fragment.
     */
    private fun getTipsFromServer() {
        WebRepo.callService(TipsResponseListener(this), RequestType.REQUEST_TYPE_TIPS, payloadData, Constant.RETRY_COUNT)
    }

    /**
     * Fires the upcoming/key-area and latest-report requests with this fragment as listener, both
     * sending payloadData, then asks for popular items. Each reply writes a separate part of
     * dashBoardModel and refreshes its own cell. This runs after the trending reply succeeds,
     * after it fails in onFail, and from recycleTrendData.
     */
    private fun getUpcomingReportResponse() {
        WebRepo.callService(
            this,
            RequestType.REQUEST_TYPE_GET_DASH_UP_KEY,
            payloadData,
            3
        )
        WebRepo.callService(
            this,
            RequestType.REQUEST_TYPE_GET_DASH_REPORT,
            payloadData,
            3
        )
        getPopularTestAndPackages()
    }

    /**
     * Linear search of the cart items that parseCartData placed in selectedItems; entries with a
     * null objectId never match. With a cart of ids ["7", "9"], the id "9" gives true and "8"
     * gives false.
     */
    private fun isAlreadyExists(id: String): Boolean {
        for (od in selectedItems) {
            if (od.objectId != null) {
                if (od.objectId == id) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Compares the shown person's id with the logged-in user's id from the stored login_data.
     */
    private fun isSelfSelected(): Boolean {
        var db = Database.getInstance()
        val loginData: LoginData = db.getCustomObject("login_data") as LoginData
        return this.userModel.user_id.equals(loginData.userId)
    }

    /**
     * Switches the dashboard to another person. It clears pkg_id, makes userModel current and
     * records beneficiary_id. Offline, it shows the error view and stops. Otherwise it refreshes
     * the profile cell and requests trending data; the rest of the chain continues in onSuccess
     * and onFail.
     */
    private fun loadDashBoard(id: String, userModel: UserGroup.Message) {
        pkg_id.clear()

        val db = Database.getInstance()
        val loginData: LoginData = db.getCustomObject("login_data") as LoginData
        this.userModel = userModel

        dashBoardModel.message.userModel = this.userModel
        // The latest report belongs to the person shown before; the report reply for this one
        // brings it back only if it succeeds.
        dashBoardModel.message.reportModel = null

        beneficiary_id = this.userModel.user_id.toString()

        if (!Utility.hasNetworkConnetion()) {
            // The error view is shown and the list hidden, and the retry button wired in setError
            // calls this method again.
            setError(KAError(KAError.ERROR_NO_NETWORK, context?.resources?.getString(R.string.no_internet_connection)!!))
            setListVisibility(true)
            return
        }

        // The profile cell is rebound first, so the header shows the new person before any reply
        // arrives.
        createDataList(context!!.resources.getString(R.string.action_profile))
        val selectedCity = db.getCustomObject("selected_city") as CityObject

        // For the logged-in user's own id the request carries "0" instead. A call with id "0", as
        // from retry or first load, takes the else branch and also sends "0".
        val model: DashBoardAPIModel = if (id == loginData.userId) {
            DashBoardAPIModel(
                Database.accessToken!!,
                Utility.getDeviceId(),
                "0",
                loginData.userId!!,
                selectedCity.cityId.toString()
            )
        } else {
            DashBoardAPIModel(
                Database.accessToken!!,
                Utility.getDeviceId(),
                id,
                loginData.userId!!,
                selectedCity.cityId.toString()
            )
        }

        val json = Gson().toJson(model)
        // The follow-up requests in getUpcomingReportResponse and getPopularTestAndPackages reuse
        // this map, so they send the same body.
        payloadData["data"] = json
        try {
            progressbarVisibility(true)
            WebRepo.callService(
                this,
                RequestType.REQUEST_TYPE_GET_DASH_TRENDING_DATA,
                payloadData,
                3
            )
            Utility.printLogdata("Network", "Payload for Dashboard API prepared")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Copies five fields from the login data into the given message and returns that same object,
     * so the caller's instance is changed. A null name makes the !! throw.
     */
    private fun mapUserData(message: UserGroup.Message, userModel: LoginData): UserGroup.Message {

        message.name = userModel.name!!
        message.user_id = userModel.userId
        message.profile_pic = userModel.profileURL
        message.dob = userModel.dob
        message.gender = userModel.gender

        return message
    }

    /**
     * CLEAR_TOP brings an existing CartActivity to the front, dropping screens above it, instead
     * of stacking a second one.
     */
    private fun moveToCart() {
        val i = Intent(activity, CartActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
        activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    /**
     * A null array leaves selectedItems untouched. Otherwise the list is cleared and each element
     * that parses is added, and elements that throw JSONException are skipped. For example, three
     * elements whose second is not an object give two items.
     */
    private fun parseCartData(dataArray: JSONArray?) {
        if (dataArray != null) {
            selectedItems.clear()

            val length = dataArray.length()
            for (i in 0 until length) {
                try {
                    val itemJson = dataArray.getJSONObject(i)
                    val data = TestData(itemJson, TestData.ObjectType.OBJECT_TYPE_CART)
                    selectedItems.add(data)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * runOnUiThread runs the block at once on the UI thread and posts it otherwise, so reply
     * handlers can call this. Without an activity nothing happens.
     */
    private fun progressbarVisibility(visibility: Boolean) {

        try {
            activity?.runOnUiThread {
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
     * Dropping the trend model removes the graph cell; the change of cell types refreshes the
     * whole list. The chain then continues, so a bad trending reply still loads the other
     * sections.
     */
    private fun recycleTrendData() {
        dashBoardModel.message.trendingReportModel = null
        createDataList(context!!.resources.getString(R.string.your_dashboard))
        progressbarVisibility(true)
        getUpcomingReportResponse()
    }

    /**
     * Empty objects make createDataList drop the upcoming and key-area cells. dashBoardModel keeps
     * the same empty objects so the adapter has nothing stale to show.
     */
    private fun recycleUpcomingData() {
        keyUpcomingJsonObject = JSONObject("{}")
        keyImprovmentJsonObject = JSONObject("{}")
        dashBoardModel.message.upcoming_test?.jsonObject = keyUpcomingJsonObject
        dashBoardModel.message.key_improvement_area!!.jsonObject = keyImprovmentJsonObject
        dashBoardModel.message.userModel = userModel

        createDataList(context!!.resources.getString(R.string.up_test))
        createDataList(context!!.resources.getString(R.string.key_area))
    }

    /**
     * testIds is the ":"-joined pkg_id list and labID must be non-null. On success it always calls
     * addBeneficiariesToCart. When shouldShowCart is false it also updates the badge, Database and
     * selectedItems from the returned array and shows a snackbar. For example, testIds "T1"
     * matching a popular test named "X" formats the message with "X" and "test".
     */
    private fun saveCartItems(testIds: String, labID: String?) {
        val data = RequestData()
        data.setCartData(testIds, labID!!)

        val map = HashMap<String, String>()
        map["data"] = data.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : Responsebridge {
            override fun onFail(errorMsg: String?, type: RequestType?, error: KAError) {
                progressbarVisibility(false)
            }

            override fun onSuccess(response: JsonElement?, type: RequestType?) {
                // The dialog is hidden here, but addBeneficiariesToCart shows it again for its own
                // request.
                progressbarVisibility(false)

                try {
                    val jsonObject = JSONObject(response.toString())

                    if (!jsonObject.getBoolean("error")) {
                        addBeneficiariesToCart()
                        if (!shouldShowCart) {
                            var productType = ""
                            var product_name = ""
                            if (pkgOrTest == "TEST") {
                                val model = dashBoardModel.message.popularTestPkgModel!!
                                for (i in model.message.tests.indices) {
                                    // The lookup compares the whole joined id string, so it
                                    // matches only when a single id was sent. Otherwise
                                    // product_name and productType stay empty in the snackbar text.
                                    if (testIds == model.message.tests[i].pathtest_id) {
                                        product_name = model.message.tests[i].test_name
                                        product_name = java.lang.String.format(product_name)
                                        productType = "test"
                                        break
                                    }
                                }
                            } else if (pkgOrTest == "PKG") {
                                val model = dashBoardModel.message.popularTestPkgModel!!
                                for (i in model.message.packages.indices) {
                                    if (testIds == model.message.packages[i].package_id) {
                                        product_name = model.message.packages[i].test_name
                                        product_name = java.lang.String.format(product_name)
                                        productType = "package"
                                        break
                                    }
                                }
                            }

                            // A missing message array throws inside the try and ends in the
                            // generic error snackbar.
                            val jsonArray = jsonObject.optJSONArray("message")
                            (activity as BaseActivity).setBadge(jsonArray.length())
                            animateCartCount()
                            Database.getInstance().cartItemCount = jsonArray.length()
                            Database.getInstance().isCartUpdated = false
                            selectedItems.clear()
                            parseCartData(jsonArray)
                            val coordinatorLayout = this@BookTestFragment.activity!!.findViewById<View>(R.id.snackbar_layout)
                            val errorMsg = resources.getString(R.string.message_add_test_dashboard)
                            Utility.showSnackBar(coordinatorLayout,
                                errorMsg.format(product_name, productType),
                                Snackbar.LENGTH_LONG,
                                null,
                                null)
                        }
                    } else {
                        val coordinatorLayout = activity?.findViewById<View>(R.id.snackbar_layout)!!
                        Utility.showSnackBar(
                            coordinatorLayout,
                            jsonObject.optString("message"),
                            Snackbar.LENGTH_LONG,
                            null,
                            null
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    val coordinatorLayout = activity?.findViewById<View>(R.id.snackbar_layout)!!
                    val errorMsg = resources.getString(R.string.error_generic)
                    Utility.showSnackBar(coordinatorLayout, errorMsg, Snackbar.LENGTH_LONG, null, null)
                }

            }
        }, RequestType.REQUEST_TYPE_SAVE_CART, map, Constant.RETRY_COUNT)
    }

    /**
     * A null error does nothing. The retry button reloads the dashboard with id "0" for the
     * current userModel. Error code ERROR_NO_NETWORK, compared without case, shows the no-internet
     * image; every other code shows the server-error image. Both show the error's own text.
     */
    private fun setError(e: KAError?) {
        if (e == null) {
            return
        }

        if (view != null) {
            val button: Button = requireView().findViewById(R.id.errot_btn_retry)
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                loadDashBoard("0", userModel)
            }
        }

        if (e.errorCode.equals(KAError.ERROR_NO_NETWORK, true)) {
            val textView: TextView = requireView().findViewById(R.id.error_text)
            textView.text = e.errorMsg
            val imageView: ImageView = requireView().findViewById(R.id.error_image)
            imageView.setImageResource(R.drawable.no_internet)
        } else {
            val textView: TextView = requireView().findViewById(R.id.error_text)
            textView.text = e.errorMsg
            val imageView: ImageView = requireView().findViewById(R.id.error_image)
            imageView.setImageResource(R.drawable.server_error)
        }
    }

    /**
     * true shows the error view and hides the list; false does the reverse. If either view is
     * absent nothing changes, and any exception, such as requireView failing with no view, is
     * printed and swallowed.
     */
    private fun setListVisibility(flag: Boolean) {
        try {
            if (requireView().findViewById<View>(R.id.nestedparent) == null) {
                return
            }
            if (requireView().findViewById<View>(R.id.error_view) == null) {
                return
            }
            if (!flag) {
                val nestedScrollView: NestedScrollView = requireView().findViewById(R.id.nestedparent)
                nestedScrollView.visibility = View.VISIBLE
                val errorView: RelativeLayout = requireView().findViewById(R.id.error_view)
                errorView.visibility = View.GONE
            } else {
                val nestedScrollView: NestedScrollView = requireView().findViewById(R.id.nestedparent)
                nestedScrollView.visibility = View.GONE
                val errorView: RelativeLayout = requireView().findViewById(R.id.error_view)
                errorView.visibility = View.VISIBLE

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cells store these ordinals as numbers (GRAPH is 0 and PROFILE is 6). Reordering the
     * constants changes the number each cell carries, and createDataList compares those numbers to
     * detect changed sections.
     */
    enum class CellType {
        CELL_TYPE_GRAPH,
        CELL_TYPE_UP_TEST,
        CELL_TYPE_LATEST_REPORT,
        CELL_TYPE_IMPROVEMENT_AREA,
        CELL_TYPE_POPULAR_PKG,
        CELL_TYPE_POPULAR_TEST,
        CELL_TYPE_PROFILE,
    }

    /**
     * Toggles the tips sheet, but only when tips is non-empty. The peek height becomes 10 px, and
     * the dimming bgView is visible exactly while the sheet is expanded.
     */
    fun expandCloseSheet() {
        if (tips.count()>0){
            sheetBehavior.peekHeight = 10
            if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                requireView().findViewById<View>(R.id.bgView).visibility = View.GONE
            } else {
                sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                requireView().findViewById<View>(R.id.bgView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Order matters here: the JSON objects and dashBoardModel are lateinit and must be set before
     * the adapter receives dashBoardModel and before loadDashBoard reads them. The receiver
     * listens only for the "Delete" action.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        context?.let {
            LocalBroadcastManager.getInstance(it.applicationContext).registerReceiver(listener, IntentFilter("Delete"))
        }

        keyUpcomingJsonObject = JSONObject("{}")
        keyImprovmentJsonObject = JSONObject("{}")
        val keyImprovementArea = DashBoardModel.KeyImprovementArea(JSONObject("{}"))
        val upcomingTest =  DashBoardModel.UpcomingTest(JSONObject("{}"))

        // All sections start empty, so the first createDataList shows only the profile cell.
        val message = DashBoardModel.Message(null, null, null, keyImprovementArea, upcomingTest)

        dashBoardModel = DashBoardModel(false,message, "Message")

        var db = Database.getInstance()
        val loginData: LoginData = db.getCustomObject("login_data") as LoginData

        this.userModel = UserGroup.Message()
        // Until a stored beneficiary is found below, the dashboard shows the logged-in user.
        dashBoardModel.message.userModel = mapUserData(this.userModel, loginData)

        // Only "book again", add-package and add-test reach the cart save at the bottom. Book
        // again sets shouldShowCart to true. The add clicks set it to false and stop with a
        // snackbar when the item is already in the cart. Edit, change user, report and package
        // detail each open a screen and return, and unknown keys return at once.
        val itemClickListener: OnItemClickListener = object : OnItemClickListener {
            override fun onItemClick(item: String) {

                if (item == Constant.DASHBPOARD_BOOK_AGAIN) {
                    shouldShowCart = true
                } else if (item ==  Constant.DASHBPOARD_TEST_EDIT) {
                    val intent = Intent(activity, DashBoardEditTestActivity::class.java)
                    startActivityForResult(intent, resultChangeTest)
                    return
                } else if (item == Constant.DASHBPOARD_CHANGE_USER) {
                    // beneficiary_id is set to the shown person before the profile editor opens.
                    beneficiary_id = userModel.user_id.toString()
                    val intent = Intent(activity, DashBoardProfileEditActivity::class.java)
                    startActivityForResult(intent, resultUserGroup)
                    return
                } else if (item ==  Constant.DASHBPOARD_SHOW_REPORT) {
                    // Report details come from the "report" object inside the key-improvement
                    // JSON.
                    val json = keyImprovmentJsonObject.optJSONObject("report")
                    val reportDetails = ReportDetails()
                    reportDetails.smartAvail = json.optString("is_smart_report")
                    reportDetails.patientId = json.optString("patient_id")
                    reportDetails.labId = json.optString("pathlab_id")
                    reportDetails.serviceId = json.optString("path_service_id")

                    val intent = Intent(activity, ReportViewerActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("report_id", json.optString("report_id"))
                    intent.putExtra("keyArea", "2")
                    intent.putExtra("reportObject", reportDetails)
                    activity?.startActivity(intent)
                    return
                } else if (item ==  Constant.DASHBPOARD_ADD_PKG) {
                    shouldShowCart = false
                    pkgOrTest = "PKG"
                    // Only the first id in pkg_id is checked against the cart.
                    if (isAlreadyExists(pkg_id[0])) {
                        val coordinatorLayout = activity!!.findViewById<View>(R.id.snackbar_layout)
                        val msgAlreadyCart = resources.getString(R.string.already_added_cart)
                        Utility.showSnackBar(coordinatorLayout,
                            java.lang.String.format(msgAlreadyCart),
                            Snackbar.LENGTH_LONG,
                            null,
                            null)
                        return
                    }
                } else if (item == Constant.DASHBPOARD_ADD_TEST ) {
                    shouldShowCart = false
                    pkgOrTest = "TEST"
                    if (isAlreadyExists(pkg_id[0])) {
                        val coordinatorLayout = activity!!.findViewById<View>(R.id.snackbar_layout)
                        val msgAlreadyCart = resources.getString(R.string.already_added_cart)
                        Utility.showSnackBar(coordinatorLayout,
                            java.lang.String.format(msgAlreadyCart),
                            Snackbar.LENGTH_LONG,
                            null,
                            null)
                        return
                    }
                } else if (item == Constant.DASHBPOARD_PKG_DETAIL) {
                    val detailIntent = Intent(activity, PackageDetailsActivity::class.java)
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    detailIntent.putExtra("test_id", pkg_id[0])
                    detailIntent.putExtra("lab_id", path_id)
                    activity?.startActivity(detailIntent)
                    return

                } else {
                    return
                }
                // For example, pkg_id ["12", "15"] becomes "12:15", and the lab id comes from the
                // companion path_id.
                val testIds: String = TextUtils.join(":", pkg_id)
                saveCartItems(testIds, path_id)
            }

            override fun onItemClickView(item: View) {}
        }

        // Without a context the adapter stays null, and every later notify call is skipped through
        // the safe call.
        bookTestFragmentAdapter = context?.let {
            BookTestFragmentAdapter(
                dataList,
                dashBoardModel,
                it,
                itemClickListener
            )
        }

        val layoutManager = CustomLinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)

        val recyclerView: RecyclerView = requireView().findViewById(R.id.dash_recyle)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = bookTestFragmentAdapter
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        sheetBehavior = BottomSheetBehavior.from(requireView().findViewById<View>(R.id.bottom_sheet) as LinearLayout)
        // The sheet starts fully hidden: zero peek height and collapsed.
        sheetBehavior.setPeekHeight(0)
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    (sheetBehavior as LockableBottomSheetBehaviourNew<LinearLayout>).setLocked(true)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })


        // touching the list hides the tips sheet again
        val eventListener = View.OnTouchListener { view, event ->
            sheetBehavior.setPeekHeight(0)
            when(event?.action) {

                MotionEvent.ACTION_DOWN -> {
                    if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }
                MotionEvent.ACTION_UP -> {
                    view.performClick()
                }
            }
            // Passing the event back to the scroll view keeps scrolling working while the sheet is
            // hidden; true is returned only when view is null.
            return@OnTouchListener view?.onTouchEvent(event) ?: true
        }

        requireView().findViewById<NestedScrollView>(R.id.nestedparent).setOnTouchListener(eventListener)

        // Restores the beneficiary chosen earlier from Database; if it is the logged-in user, the
        // dashboard loads with id "0".
        if (Database.getInstance().getBenefiacryData(Constant.BENEFIACIRY_DATA) != null) {
            this.userModel = Database.getInstance().getBenefiacryData(Constant.BENEFIACIRY_DATA)!!
            if (!isSelfSelected()) {
                loadDashBoard(userModel.user_id.toString(), userModel)
            } else {
                loadDashBoard("0", userModel)
            }
        } else {
            loadDashBoard("0", userModel)
        }

        getTipsFromServer()
        getAppConfiguration()
        requireView().findViewById<CardView>(R.id.homeSearchBar).setOnClickListener{
            // The "from" extra tells SearchTestActivity it was opened from "Home".
            startActivity(Intent(activity,SearchTestActivity::class.java).putExtra("from","Home"))
        }
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * A successful profile pick stores the chosen person, even a null one, as beneficiary data and
     * reloads the dashboard for them. A successful test edit filters the full copy kept from the
     * last trending reply, not the already filtered list in dashBoardModel, then refreshes every
     * cell.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == resultUserGroup) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    try {
                        // A missing or differently typed extra gives null, so userModel and the
                        // dashboard stay as they were.
                        val msg = data.getParcelableExtra<Parcelable>(getString(R.string.key_user_model)) as? UserGroup.Message
                        if (msg != null) {
                            userModel = msg
                        }
                        Database.getInstance().setBeneficairyData(msg, Constant.BENEFIACIRY_DATA)
                        if (msg != null)
                            loadDashBoard(msg.user_id!!,msg)

                    } catch (iae: Exception) {
                    }
                }
            }
        } else if (requestCode == resultChangeTest) {
            if (resultCode == Activity.RESULT_OK) {
                // trendingReportModelForTest must have been set by a successful trending reply;
                // otherwise the lateinit access throws, and nothing here catches it.
                dashBoardModel.message.trendingReportModel?.message!!.trending_data = filterTrendList(trendingReportModelForTest.message.trending_data)

                bookTestFragmentAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Inflates the dashboard layout, clears the action bar title and subtitle, and asks for an
     * options menu so the cart view is prepared.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)
        if (activity != null) {
            val actionBar = (activity as BaseActivity).supportActionBar
            actionBar?.title = ""
            actionBar?.subtitle = ""
        }

        setHasOptionsMenu(true)
        val typedValue = TypedValue()
        if (context?.theme?.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)!!) {
            // The dimension is converted to pixels with the display density; for instance 56 dp at
            // density 2.0 gives 112 px.
            actionbarheight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
        }

        context?.let {
            progressDialog = KAProgressDialog.progressDialog(it)
        }
        return view
    }

    override fun onDestroy() {
        context?.applicationContext?.let {
            LocalBroadcastManager.getInstance(it)
                .unregisterReceiver(listener)
        }
        super.onDestroy()
    }

    /**
     * Only a trending failure moves the chain on to the other sections. A failed upcoming or
     * report request just hides the progress dialog and leaves those sections as they were. A null
     * type makes the !! throw.
     */
    override fun onFail(errorMsg: String?, type: RequestType?, error: KAError) {
        progressbarVisibility(false)
        if (type!! == RequestType.REQUEST_TYPE_GET_DASH_TRENDING_DATA) {
            getUpcomingReportResponse()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val itemMenu = menu.findItem(R.id.action_settings)
        // The cart item must have a LinearLayout action view; the count text and the image are
        // found inside it.
        val tempView = itemMenu.actionView as LinearLayout
        tvCartCount = tempView.findViewById(R.id.tvCarCount)
        ivCartImage = tempView.findViewById<CircleImageView>(R.id.cartImage)
        ivCartImage.setImageResource(R.drawable.cart_icon)

        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Reloads the cart and selected beneficiaries each time the screen returns, for example after
     * CartActivity.
     */
    override fun onResume() {
        try {
            getCartItems()
            getAllBeneficiary()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onResume()
    }

    /**
     * Runs only when the logged-in user is the one shown. It copies fresh login data into the
     * current userModel object and rebinds every cell.
     */
    fun updateProfile(){
        if (isSelfSelected()){
            try {
                var db = Database.getInstance()
                val loginData: LoginData = db.getCustomObject("login_data") as LoginData
                dashBoardModel.message.userModel = mapUserData(userModel, loginData)
                bookTestFragmentAdapter?.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Any reply hides the progress dialog and shows the list. ErrorModel reads only the error
     * flag, so one parse routes every type. Upcoming/key-area and trending replies that fail or
     * cannot be parsed fall back to empty sections; a failed report leaves the report model null,
     * as set by loadDashBoard.
     */
    override fun onSuccess(response: JsonElement?, type: RequestType?) {
        progressbarVisibility(false)
        setListVisibility(false)
        val model = gson.fromJson(response, ErrorModel::class.java)
        if (type!! === RequestType.REQUEST_TYPE_GET_DASH_UP_KEY) {
            if (!model.error) {
                try {

                    val jsonObject = JSONObject(response.toString())
                    // A missing key makes opt return null and the cast throw, which sends control
                    // to recycleUpcomingData.
                    val message = jsonObject.opt("message") as JSONObject
                    keyImprovmentJsonObject = message.opt("key_improvement_area") as JSONObject
                    keyUpcomingJsonObject = message.opt("upcoming_test") as JSONObject

                    try {
                        if (keyImprovmentJsonObject.length() != 0) {
                            // When the key-area object is non-empty, the adapter gets only its
                            // "tests" sub-object, while the whole object stays in
                            // keyImprovmentJsonObject for the report click.
                            dashBoardModel.message.key_improvement_area!!.jsonObject = keyImprovmentJsonObject.optJSONObject("tests")
                        } else {
                            dashBoardModel.message.key_improvement_area!!.jsonObject = keyImprovmentJsonObject
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    dashBoardModel.message.upcoming_test?.jsonObject = keyUpcomingJsonObject
                    dashBoardModel.message.userModel = userModel

                    createDataList(context!!.resources.getString(R.string.up_test))
                    createDataList(context!!.resources.getString(R.string.key_area))
                } catch (e: Exception) {
                    recycleUpcomingData()
                }
            } else {
                recycleUpcomingData()
            }
        } else if (type === RequestType.REQUEST_TYPE_GET_DASH_TRENDING_DATA) {
            if (!model.error) {
                try {
                    // The reply is parsed twice: one copy is filtered for display, and the other
                    // stays whole for the test editor result. With five trends of which two are
                    // favourites, the graph gets two and the copy keeps five.
                    var trendingReportModel = gson.fromJson(response.toString(),TrendingReportModel::class.java)
                    trendingReportModelForTest = gson.fromJson(response.toString(),TrendingReportModel::class.java)
                    trendingReportModel.message.trending_data = filterTrendList(trendingReportModel.message.trending_data)
                    dashBoardModel.message.trendingReportModel = trendingReportModel
                    createDataList(context!!.resources.getString(R.string.your_dashboard))
                    // the remaining dashboard sections are loaded once the trend data is in
                    getUpcomingReportResponse()
                } catch (e: Exception) {
                    recycleTrendData()
                }
            } else {
                recycleTrendData()
            }
        } else if (type === RequestType.REQUEST_TYPE_GET_DASH_REPORT) {
            // The report replaces the one cleared in loadDashBoard; a reply flagged as an error
            // leaves it null, so the latest-report cell stays out.
            if (!model.error) {
                try {
                    val reportModel = gson.fromJson(response.toString(),ReportModel::class.java)
                    dashBoardModel.message.reportModel = reportModel
                    createDataList(context!!.resources.getString(R.string.latest_repo))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Acts on the "Action" extra. Removing a beneficiary reloads the logged-in user's dashboard,
     * and a beneficiary update shows the stored beneficiary without reloading. A user update
     * remaps the logged-in user's data into a fresh userModel without reloading, and the cart
     * action opens the cart. Only intents matching the "Delete" filter reach it.
     */
    inner class BeneficiaryBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val key = intent.getStringExtra("Action")
            if (key == Constant.REMOVEBEN) {
                val db = Database.getInstance()
                val loginData: LoginData = db.getCustomObject("login_data") as LoginData
                this@BookTestFragment.userModel = UserGroup.Message()
                try {
                    // mapUserData fills the new userModel in place, so the field and the argument
                    // are the same object.
                    loadDashBoard("0", mapUserData(this@BookTestFragment.userModel, loginData))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (key == Constant.UPDATEBENEFICIARY) {
                try {
                    val user = Database.getInstance().getBenefiacryData(Constant.BENEFIACIRY_DATA)
                    dashBoardModel.message.userModel = user
                    bookTestFragmentAdapter?.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (key == Constant.UPDATEUSER) {
                try {
                    val db = Database.getInstance()
                    val loginData: LoginData = db.getCustomObject("login_data") as LoginData
                    this@BookTestFragment.userModel = UserGroup.Message()
                    dashBoardModel.message.userModel = mapUserData(this@BookTestFragment.userModel, loginData)
                    bookTestFragmentAdapter?.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (key == Constant.DASHBPOARD_MOVE_TO_CART) {
                try {
                    moveToCart()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Binds each tip, which must be a TipObject, to a row. Backgrounds cycle through the first
     * five colours of tips_bg, so position 7 uses 7 % 5 = 2, the third colour; the array needs at
     * least five entries. The share button gets a HealthTipShareListener holding this fragment and
     * the tip.
     */
    inner class HealthTipsRecycleAdapter(items: List<BaseObject?>) : RecyclerView.Adapter<HealthTipsRecycleAdapter.ViewHolder>() {
        private val tipItems: List<BaseObject?> = items
        /**
         * Colours are read once at construction, which requires the fragment to be attached at
         * that moment.
         */
        private val tipsBgColorArray = resources.getIntArray(R.array.tips_bg)

        override fun getItemCount(): Int {
            return tipItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HealthTipsRecycleAdapter.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.row_tips_items, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tvTip: TextView = view.findViewById(R.id.tvTip)
            var tipTitle: TextView = view.findViewById(R.id.tipTitle)
            var tvShare: TextView = view.findViewById(R.id.tvShare)
            var parentLay: RelativeLayout = view.findViewById(R.id.parentLay)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val detail = tipItems[holder.adapterPosition] as TipObject
            holder.tvTip.text = detail.desc
            holder.tipTitle.text = detail.objectName
            holder.parentLay.setBackgroundColor(tipsBgColorArray[position % 5])
            holder.tvShare.setOnClickListener(HealthTipShareListener(this@BookTestFragment, detail))
        }

    }
    /**
     * These fields are static, so they outlive any single fragment instance. pkg_id is cleared in
     * loadDashBoard and read by the item clicks, path_id supplies the lab id for saves and package
     * details, and selectedItems holds the cart contents from parseCartData that isAlreadyExists
     * searches.
     */
    companion object {
        lateinit var trendingReportModelForTest : TrendingReportModel

        val pkg_id = ArrayList<String>()
        var path_id = ""
        var beneficiary_id = ""
        var selectedItems = java.util.ArrayList<BaseObject>()
    }
}
