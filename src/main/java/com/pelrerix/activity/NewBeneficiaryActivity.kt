/*
 * Shows a form for creating or editing a beneficiary, or for editing the user's own date of birth
 * and gender when the beneficiary is the owner. onCreate reads the "isEdit" flag and a parcelable
 * beneficiary from the intent, builds the CellData rows, and passes them with the beneficiary
 * object to NewBeneficiaryAdapter. The menu action validates through the adapter and then sends an
 * add, edit or owner update request, and a tap on the delete row sends a delete request. Each
 * request shows the progress dialog, hides it when the callback returns, and finishes the activity
 * on success, sometimes after updating cached data in Database and sending a local broadcast whose
 * "Action" extra names the change.
 */
package com.pelrerix.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.adapter.NewBeneficiaryAdapter
import com.pelrerix.adapter.NewBeneficiaryAdapter.CellType
import com.pelrerix.callback.BookingCallback
import com.pelrerix.database.Database
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.CellData
import com.pelrerix.model.LoginData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

class NewBeneficiaryActivity : BaseActivity() {
    private var recyclerView: RecyclerView? = null
    private var adapter: NewBeneficiaryAdapter? = null
    /**
     * The same instance is passed to the adapter and later read by every request method, so the
     * values sent are whatever this object holds when the menu action runs.
     */
    private var beneficiery: BeneficiaryObject? = null
    private var isEdit: Boolean = false
    private var progressDialog: Dialog? = null
    /**
     * Row list for the adapter, built by createCellItems; its order is the display order.
     */
    private var listItems: MutableList<CellData>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_beneficiary)
        progressDialog = KAProgressDialog.progressDialog(this)
        // Without extras, isEdit stays false and a new beneficiary is created below.
        val extras = intent.extras
        if (extras != null) {
            isEdit = extras.getBoolean("isEdit")
            beneficiery = extras.getParcelable("beneficiary")
        }
        // In edit mode the intent must carry a "beneficiary" parcelable, because createCellItems
        // dereferences it with !! right after.
        if (isEdit) {
            title = resources.getString(R.string.edit_beneficiary)
        } else {
            title = resources.getString(R.string.create_beneficiary)
            beneficiery = BeneficiaryObject()
        }
        // Rows must exist before setupListView, which hands listItems!! to the adapter
        // constructor.
        createCellItems()
        setupListView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        // One menu item serves both modes; only its label changes.
        menu.findItem(R.id.menu_edit).title = if (isEdit) "Update" else "Add"
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_edit -> {
                adapter!!.hideKeyboard()
                // Edit mode sends owners to updateSelf (multipart user update) and others to
                // updateBeneficiary; create mode goes to addBeneficiary. If validation fails, no
                // request is sent.
                if (isEdit && performValidation()) {
                    if (beneficiery!!.isOwner) {
                        updateSelf()
                    } else {
                        updateBeneficiary()
                    }
                } else if (performValidation()) {
                    addBeneficiary()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Owners get no name row (see createCellItems), so their name is not checked. The && chain
     * short-circuits, so later checks run only while earlier ones pass.
     */
    private fun performValidation(): Boolean {
        return if (beneficiery!!.isOwner) {
            adapter!!.isValidDOB() && adapter!!.isGenderSelected()
        } else {
            adapter!!.isValidName() && adapter!!.isValidDOB() && adapter!!.isGenderSelected()
        }
    }

    private fun setupListView() {
        // The first call builds the layout manager and adapter; a later call reuses the adapter
        // and only gives it the current beneficiary and refreshes it.
        if (recyclerView == null) {
            recyclerView =
                findViewById<View>(R.id.new_beneficiary_recycleview) as RecyclerView
            val lLayoutManager = LinearLayoutManager(this@NewBeneficiaryActivity, RecyclerView.VERTICAL, false)
            recyclerView!!.layoutManager = lLayoutManager
            adapter = NewBeneficiaryAdapter(this@NewBeneficiaryActivity, beneficiery, listItems!!, recyclerView!!, object : BookingCallback {
                override fun onItemClick(view: View?, selectedObject: Any) {
                    // Only the delete row starts an action; every click, delete or not, refreshes
                    // the whole list, even while the delete request is still running.
                    if ((selectedObject as CellData).cellType == CellType.CELL_TYPE_DELETE.ordinal) {
                        deleteBeneficiary()
                    }
                    adapter!!.notifyDataSetChanged()
                }
            })
            recyclerView!!.adapter = adapter
        } else {
            recyclerView!!.invalidate()
            adapter!!.setBeneficiary(beneficiery!!)
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun createCellItems() {
        // Reusing and clearing the list keeps the adapter's reference valid. Example: a non-owner
        // in edit mode gets four rows (name, date of birth, gender, delete), a non-owner in create
        // mode gets three, and an owner gets two (date of birth, gender).
        if (listItems == null) listItems = ArrayList<CellData>() else listItems!!.clear()
        if (!beneficiery!!.isOwner) {
            var data = CellData("", resources.getString(R.string.beneficiary_name), CellType.CELL_TYPE_NAME.ordinal)
            listItems!!.add(data)
        }
        var data = CellData("", resources.getString(R.string.date_of_birth), CellType.CELL_TYPE_DOB.ordinal)
        listItems!!.add(data)
        data = CellData("", resources.getString(R.string.gender), CellType.CELL_TYPE_GENDER.ordinal)
        listItems!!.add(data)
        // The delete row appears only for an existing non-owner beneficiary, so deleteBeneficiary
        // always runs on an object that came from the intent.
        if (!beneficiery!!.isOwner && isEdit) {
            data = CellData("", "", CellType.CELL_TYPE_DELETE.ordinal)
            listItems!!.add(data)
        }
    }

    private fun deleteBeneficiary() {
        val data = RequestData()
        // The beneficiary's objectId must be non-null here or the !! throws before any request is
        // sent.
        data.setDeleteBeneficiaryData(beneficiery!!.objectId!!)
        val map: HashMap<String, String> = HashMap()
        // The "data" entry built by RequestData is sent as a string under the same key; add and
        // edit build their payload the same way.
        map["data"] = data.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement, requestType: RequestType) {
                progressbarVisibility(false)
                try {
                    val jsonObject = JSONObject(response.toString())
                    val result = jsonObject.optString("responsecode")
                    // Success is the response code "KLRES000", compared ignoring case. A missing
                    // code gives an empty string from optString and takes the error branch.
                    if (result != null && result.equals("KLRES000", ignoreCase = true)) {
                        // The locally cached beneficiary is cleared only when it is the one
                        // deleted, matched by user_id ignoring case; listeners learn of it through
                        // the REMOVEBEN action.
                        val benData = Database.instance.getBenefiacryData(Constant.BENEFIACIRY_DATA)
                        if (benData != null) {
                            if (beneficiery!!.objectId.equals(
                                    benData.user_id!!,
                                    ignoreCase = true
                                )
                            ) {
                                Database.instance.setBeneficairyData(
                                    null,
                                    Constant.BENEFIACIRY_DATA
                                )
                                LocalBroadcastManager.getInstance(this@NewBeneficiaryActivity)
                                .sendBroadcast(
                                    Intent("Delete")
                                        .putExtra("Action", Constant.REMOVEBEN)
                                )
                            }
                        }
                        // The screen closes after any successful delete, whether or not the cache
                        // matched.
                        finish()
                    } else {
                        // On a non-success code the generic error string is shown, not the
                        // server's message as in add and edit.
                        Utility.showSnackBar(
                            findViewById(R.id.parentLay),
                            resources.getString(R.string.error_generic),
                            Snackbar.LENGTH_LONG,
                            null,
                            null
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        
            override fun onFail(
                errorMsg: String?,
                requestType: RequestType,
                error: KAError
            ) {
                // A failed request only hides the dialog; no message is shown to the user.
                progressbarVisibility(false)
            }
        }, RequestType.REQUEST_TYPE_DELETE_BENEFICIARY, map, Constant.RETRY_COUNT)
    }

    private fun addBeneficiary() {
        val data = RequestData()
        data.setBeneficiaryAddData(beneficiery!!)
        val map: HashMap<String, String> = HashMap()
        map["data"] = data.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement, requestType: RequestType) {
                progressbarVisibility(false)
                try {
                    val jsonObject = JSONObject(response.toString())
                    val result = jsonObject.optString("responsecode")
                    // On success the screen closes with no cache update or broadcast, unlike edit
                    // and delete.
                    if (result != null && result.equals("KLRES000", ignoreCase = true)) {
                        finish()
                    } else {
                        // The server's "message" is shown as is; if it is absent, optString yields
                        // an empty string and the snackbar has no text.
                        Utility.showSnackBar(
                            findViewById(R.id.parentLay),
                            jsonObject.optString("message"),
                            Snackbar.LENGTH_LONG,
                            null,
                            null
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFail(
                errorMsg: String?,
                requestType: RequestType,
                error: KAError
            ) {
                progressbarVisibility(false)
            }
        }, RequestType.REQUEST_TYPE_ADD_BENEFICIARY, map, Constant.RETRY_COUNT)
    }

    private fun updateBeneficiary() {
        val data = RequestData()
        data.setEditBeneficiaryData(beneficiery!!)
        val map: HashMap<String, String> = HashMap()
        map["data"] = data.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement, requestType: RequestType) {
                progressbarVisibility(false)
                try {
                    val jsonObject = JSONObject(response.toString())
                    val result = jsonObject.optString("responsecode")
                    if (result != null && result.equals("KLRES000", ignoreCase = true)) {
                        // When the edited beneficiary is the cached one, its name, date of birth
                        // and gender are copied into the cache and UPDATEBENEFICIARY is broadcast,
                        // so other screens can refresh.
                        val benData = Database.instance.getBenefiacryData(Constant.BENEFIACIRY_DATA)
                        if (benData != null) {
                            if (beneficiery!!.objectId.equals(
                                    benData.user_id!!,
                                    ignoreCase = true
                                )
                            ) {
                                // objectName must be non-null here; for non-owners
                                // performValidation has checked the name row before this request.
                                benData.name = beneficiery!!.objectName!!
                                benData.dob = beneficiery!!.dob
                                benData.gender = beneficiery!!.gender
                                Database.instance.setBeneficairyData(
                                    benData,
                                    Constant.BENEFIACIRY_DATA
                                )
                                LocalBroadcastManager.getInstance(this@NewBeneficiaryActivity)
                                .sendBroadcast(
                                    Intent("Delete")
                                        .putExtra("Action", Constant.UPDATEBENEFICIARY)
                                )
                            }
                        }
                        finish()
                    } else {
                        Utility.showSnackBar(
                            findViewById(R.id.parentLay),
                            jsonObject.optString("message"),
                            Snackbar.LENGTH_LONG,
                            null,
                            null
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        
            override fun onFail(
                errorMsg: String?,
                requestType: RequestType,
                error: KAError
            ) {
                progressbarVisibility(false)
            }
        }, RequestType.REQUEST_TYPE_EDIT_BENEFICIARY, map, Constant.RETRY_COUNT)
    }

    private fun updateSelf() {
        // The cast throws if "login_data" does not hold a LoginData, before any part is built or
        // the dialog is shown.
        val loginData = Database.instance.getCustomObject("login_data") as LoginData
        val userId = RequestBody.create(
            MediaType.parse("text/plain"),
            loginData.userId.toString()
        )
        // Each field goes as a text/plain part. Kotlin's toString on a null value gives the text
        // "null", which performValidation is meant to prevent for date of birth and gender.
        val dob = RequestBody.create(
            MediaType.parse("text/plain"),
            beneficiery!!.dob.toString()
        )
        val gender = RequestBody.create(
            MediaType.parse("text/plain"),
            beneficiery!!.gender.toString()
        )
        val accessToken =
            RequestBody.create(
                MediaType.parse("text/plain"),
                Database.accessToken.toString()
            )
        val deviceId =
            RequestBody.create(MediaType.parse("text/plain"), Utility.getDeviceId())
        val data: HashMap<String, RequestBody> =
            HashMap()
        data["user_id"] = userId
        data["dob"] = dob
        data["gender"] = gender
        data["accesstoken"] = accessToken
        // The device id is sent under the key "appid".
        data["appid"] = deviceId
        progressbarVisibility(true)
        WebRepo.callServiceForMultiPart(
            object : NetworkListener.Responsebridge {
                override fun onSuccess(response: JsonElement, requestType: RequestType) {
                    progressbarVisibility(false)
                    try {
                        val responseJson = JSONObject(response.toString())
                        // This endpoint reports success through a boolean "error" field instead of
                        // a response code; getBoolean throws JSONException if it is missing, which
                        // the catch below shows as a generic error.
                        val err: Boolean = responseJson.getBoolean("error")
                        if (!err) {
                            // The first element of the "data" array replaces the stored login data
                            // before the UPDATEUSER broadcast, so listeners read the new values.
                            Database.instance.updateLoginData(
                                responseJson.getJSONArray("data").get(0) as JSONObject
                            )
                            Database.instance.isProfilePictureUpdated = true
                            LocalBroadcastManager.getInstance(this@NewBeneficiaryActivity)
                                .sendBroadcast(
                                    Intent("Delete")
                                        .putExtra("Action", Constant.UPDATEUSER)
                                )
                            finish()
                        } else {
                            Utility.showSnackBar(
                                findViewById(R.id.parentLay),
                                resources.getString(R.string.error_generic),
                                Snackbar.LENGTH_LONG,
                                null,
                                null
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Utility.showSnackBar(
                            findViewById(R.id.parentLay),
                            resources.getString(R.string.error_generic),
                            Snackbar.LENGTH_LONG,
                            null,
                            null
                        )
                    }
                }

                override fun onFail(
                    errorMsg: String?,
                    requestType: RequestType,
                    error: KAError
                ) {
                    progressbarVisibility(false)
                    // Unlike the other requests, a failure here shows the error's message, which
                    // must be non-null because of the !!.
                    Utility.showSnackBar(
                        findViewById(R.id.parentLay),
                        error.errorMsg!!,
                        Snackbar.LENGTH_LONG,
                        null,
                        null
                    )
                }
            },
            RequestType.REQUEST_TYPE_UPDATE_USER,
            data,
            Constant.RETRY_COUNT
        )
    }

    /**
     * The dialog change runs through runOnUiThread so the network callbacks can call this whatever
     * thread they run on; runOnUiThread runs it at once when already on the UI thread.
     */
    private fun progressbarVisibility(visibility: Boolean) {
        try {
            runOnUiThread(Runnable {
                if (visibility) {
                    if (progressDialog != null) progressDialog!!.show()
                } else {
                    if (progressDialog != null) progressDialog!!.dismiss()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
