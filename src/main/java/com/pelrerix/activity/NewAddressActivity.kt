/*
 * Lets the user enter a new address or edit an existing one in a list driven by NewAddressAdapter,
 * and submit it from the options menu. The starting address comes from the launching intent, or
 * from the city stored in Database under "selected_city". Location sharing or the city picker can
 * replace it, after which setupListView pushes it back into the adapter. Saving validates the
 * adapter's fields and then calls the add or update service. On success the address and the
 * server's addressid go back to the caller. In the booking flow, a different city first prompts a
 * stored-city switch.
 */
package com.pelrerix.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.HomeActivity
import com.pelrerix.R
import com.pelrerix.adapter.NewAddressAdapter
import com.pelrerix.callback.LocationCallback
import com.pelrerix.database.Database
import com.pelrerix.location.LocationManagerGoogleApiClient
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.AddressDetails
import com.pelrerix.model.CityObject
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("OverrideDeprecatedMigration")
class NewAddressActivity : BaseActivity() {
    /**
     * Holds the editable address rows; NewAddressSwitchCallback also reads and drives it, which is
     * why it is internal.
     */
    internal var adapter: NewAddressAdapter? = null
    private var isEditMode: Boolean = false
    private var isBookingFlow: Boolean = false
    /**
     * The address being edited. Location results and the adapter's updated copy on save replace it
     * wholesale, and the add and update requests send it.
     */
    internal var orgAddress: AddressDetails? = null
    /**
     * Stays null until NewAddressSwitchCallback creates it when location sharing is switched on,
     * so the permission and settings handlers below do nothing before then.
     */
    internal var locationMgr: LocationManagerGoogleApiClient? = null
    /**
     * Checked in onActivityResult before REQUEST_TYPE_CITY. The two codes (1 and 3) must stay
     * distinct, or a city-picker result would be treated as a settings result.
     */
    private val REQUEST_CHECK_SETTINGS = 1
    private var recyclerView: RecyclerView? = null
    private var errorView: RelativeLayout? = null
    /**
     * Passed to the adapter so that the location switch can reach back into this activity's
     * fields; it is built with the instance, before onCreate runs.
     */
    private val switchCallback = NewAddressSwitchCallback(this)
    /**
     * Created once in onCreate and reused for every request on this screen.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_address)
        progressDialog = KAProgressDialog.progressDialog(this)
        val bundle = intent.extras
        if (bundle != null) {
            // A missing or null address extra falls back to the stored selected city; assignCity
            // assigns a new AddressDetails to orgAddress itself.
            orgAddress = bundle.getSerializable("address_details") as AddressDetails?
            if (orgAddress == null) {
                orgAddress = AddressDetails()
                assignCity()
            }
            // Both flags read as false when these extras are absent.
            isBookingFlow = bundle.getBoolean("booking_flow")
            isEditMode = bundle.getBoolean("edit_mode")
            title = resources.getString(if (!isEditMode) R.string.app_new_address else R.string.update_address)
        } else if (orgAddress == null) {
            orgAddress = AddressDetails()
            assignCity()
        }
        // Must come after orgAddress and isEditMode are settled, because the adapter is built only
        // once, from these values.
        setupListView()
    }


    /**
     * When location permission is granted, fetches the current location. The spinner is hidden
     * whether or not a location comes back. A non-null result replaces the whole address, and
     * getCityList then resolves its city and state ids.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Location permission request
        if (requestCode == LocationManagerGoogleApiClient.TAG_LOCATION_DIALOG) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (locationMgr != null)
                    locationMgr!!.getLatLang(object : LocationCallback {
                        override fun onResult(addressDetails: AddressDetails?) {
                            adapter?.setShareLocationSpinnerVisible(false)
                            if (addressDetails != null) {
                                orgAddress = addressDetails
                                getCityList(addressDetails)
                            }
                        }
                    }, 0)
            }
        }
    }

    /**
     * Labels the single save action by mode; onOptionsItemSelected handles the same item id.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        val checkable = menu.findItem(R.id.menu_edit)
        checkable.title = if (isEditMode) "Update" else "Save"
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The settings prompt was accepted, so the location fetch is retried exactly as after a
        // permission grant.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                if (locationMgr != null) {
                    locationMgr!!.getLatLang(object : LocationCallback {
                        override fun onResult(addressDetails: AddressDetails?) {
                            adapter?.setShareLocationSpinnerVisible(false)
                            if (addressDetails != null) {
                                orgAddress = addressDetails
                                getCityList(addressDetails)
                            }
                        }
                    }, 0)
                }
            }
        } else if (requestCode == REQUEST_TYPE_CITY) {
            if (resultCode == Activity.RESULT_OK) {
                // Copies the picked city and state into the address and refreshes the adapter; any
                // other result code leaves the address unchanged.
                val cityObject = data!!.getSerializableExtra("selected_city") as CityObject
                orgAddress!!.city = cityObject.cityName
                orgAddress!!.cityId = cityObject.cityId
                orgAddress!!.state = cityObject.stateName
                orgAddress!!.stateId = cityObject.stateId
                setupListView()
            }
        }
    }

    /**
     * Stops location updates only if sharing was ever started; any exception from the location
     * client is just logged, so teardown continues.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (locationMgr != null) {
                locationMgr!!.stopLocationUpdates()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * In edit mode a valid form is sent as an update. When adding, a valid form becomes
     * orgAddress. In the booking flow, a city id that differs from the stored city opens a dialog;
     * otherwise the address is added at once. The item is always reported as handled, even when
     * validation fails and no request is made.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_edit) {
            if (isEditMode && performValidation()) {
                orgAddress = adapter?.updatedAddressDetails
                updateAddress()
            } else if (performValidation()) {
                val updated = adapter!!.updatedAddressDetails
                // Mirrors the address's city so that it can be compared with, and later saved as,
                // the stored selected city.
                val cityObject = CityObject()
                cityObject.cityName = updated.city
                cityObject.cityId = updated.cityId
                cityObject.stateName = updated.state
                cityObject.stateId = updated.stateId
                orgAddress = updated

                // Example: stored city id 5 and address city id 7 in the booking flow open the
                // dialog; outside the booking flow the city is not compared.
                if (isBookingFlow && isCityChanged(cityObject)) {
                    showDialog(cityObject)
                } else {
                    addNewAddress(null)
                }
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * True only when the stored city's id differs from cityObject's; if reading it throws
     * NullPointerException, the city counts as unchanged.
     */
    private fun isCityChanged(cityObject: CityObject): Boolean {
        try {
            val selectedCity = Database.getInstance().getCustomObject("selected_city") as CityObject
            if (selectedCity.cityId != cityObject.cityId) {
                return true
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Binds the error view and attaches the retry listener only on the first failure, using that
     * call's cityObject and request type to choose between add and update.
     */
    private fun showErrorView(cityObject: CityObject?, error: KAError?, request_type: Int) {
        if (errorView == null) {
            errorView = findViewById(R.id.new_address_error_view)
            val button = findViewById<Button>(R.id.cart_retry_button)
            button.setOnClickListener {
                if (request_type == REQUEST_TYPE_ADD_ADDRESS) {
                    addNewAddress(cityObject)
                } else {
                    updateAddress()
                }
            }
        }
        // Hides the list so the error view takes its place; setError then fills in the message and
        // image.
        setListVisibility(false)
        setError(error)
    }

    /**
     * Seeds a fresh address with the stored city and state; the cast is to a non-null CityObject,
     * so the "selected_city" entry is expected to exist.
     */
    private fun assignCity() {
        val city = Database.getInstance().getCustomObject("selected_city") as CityObject
        orgAddress = AddressDetails()
        orgAddress!!.city = city.cityName
        orgAddress!!.cityId = city.cityId
        orgAddress!!.state = city.stateName
        orgAddress!!.stateId = city.stateId
    }

    /**
     * A null error leaves the view untouched. This method needs errorView to be bound already,
     * which showErrorView does before calling it.
     */
    private fun setError(error: KAError?) {
        if (error == null)
            return
        val textView = errorView!!.findViewById<TextView>(R.id.no_connection_text)
        val imageView = errorView!!.findViewById<ImageView>(R.id.connection_view)
        val button = findViewById<Button>(R.id.cart_retry_button)
        button.visibility = View.VISIBLE

        // A code equal to ERROR_NO_NETWORK, ignoring case, gets the no-internet image; every other
        // code gets the server-error image.
        val isNoConnection = error.errorCode.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true)
        textView.text = error.errorMsg
        imageView.setImageResource(if (isNoConnection) R.drawable.no_internet else R.drawable.server_error)
    }

    // false hides the list and shows the error view
    private fun setListVisibility(isError: Boolean) {
        if (!isError) {
            recyclerView?.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.VISIBLE
            errorView?.visibility = View.GONE
        }
    }

    /**
     * The first call creates the layout manager and the adapter from the current orgAddress and
     * mode. Later calls hand the adapter the current non-null orgAddress and redraw. This is how
     * location, city-picker and dialog results reach the screen.
     */
    private fun setupListView() {

        if (recyclerView == null) {
            recyclerView = findViewById(R.id.newaddress_recycle_view)
            val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            recyclerView?.layoutManager = layoutManager
            adapter = NewAddressAdapter(this, recyclerView as RecyclerView, orgAddress, isEditMode, switchCallback)
            recyclerView?.adapter = adapter
        } else {
            recyclerView?.invalidate()
            if (adapter != null) {
                adapter!!.setAddress(orgAddress!!)
            }
            adapter?.notifyDataSetChanged()
        }

    }

    /**
     * Asks whether to switch to the address's city: Yes calls updateCity, while No only refreshes
     * the list.
     */
    private fun showDialog(cityObject: CityObject) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.city_change)
        builder.setTitle(resources.getString(R.string.alert))
        builder.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_launcher))
        builder.setPositiveButton(R.string.yes) { _, _ -> updateCity(cityObject) }
        builder.setNegativeButton("No") { _, _ -> setupListView() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Shows or dismisses the shared progress dialog through runOnUiThread, so the network
     * callbacks can call it; any exception from posting is only logged.
     */
    private fun progressbarVisibility(visibility: Boolean) {
        try {
            runOnUiThread { if (visibility) progressDialog?.show() else progressDialog?.dismiss() }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Sends orgAddress as the request's data field. A response whose error is false stamps the
     * returned addressid and returns the address under "new_address" with RESULT_OK, then
     * finishes. An error response or an unparsable reply only hides the progress dialog. A failed
     * call shows the error view.
     */
    private fun addNewAddress(cityObject: CityObject?) {
        val requestData = RequestData()
        requestData.setAddAddressData(orgAddress!!)
        val dataPayLoad = HashMap<String, String>()
        // Only the "data" entry built by RequestData is sent, converted to a string.
        dataPayLoad["data"] = requestData.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(param: String?, requestType: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                showErrorView(cityObject, error, REQUEST_TYPE_ADD_ADDRESS)
            }

            override fun onSuccess(result: JsonElement?, request_type: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val responseObj = JSONObject(result.toString())
                    if (!responseObj.getBoolean("error")) {
                        val resultIntent = Intent()
                        if (orgAddress != null) {
                            // optString does not throw when addressid is missing from the
                            // response.
                            orgAddress!!.addressId = responseObj.optString("addressid")
                        }
                        resultIntent.putExtra("new_address", orgAddress)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }, Request.RequestType.REQUEST_TYPE_ADD_ADDRESS, dataPayLoad, Constant.RETRY_COUNT)
    }

    /**
     * Same payload shape and response handling as addNewAddress, but with the update data and
     * request type; failures show the error view without a city.
     */
    private fun updateAddress() {
        val requestData = RequestData()
        requestData.setUpdateAddressData(orgAddress!!)
        val dataPayLoad = HashMap<String, String>()
        dataPayLoad["data"] = requestData.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(param: String?, requestType: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                showErrorView(null, error, REQUEST_TYPE_UPDATE_ADDRESS)
            }

            override fun onSuccess(result: JsonElement?, request_type: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val responseObj = JSONObject(result.toString())
                    if (!responseObj.getBoolean("error")) {
                        val resultIntent = Intent()
                        if (orgAddress != null) {
                            orgAddress!!.addressId = responseObj.optString("addressid")
                        }
                        resultIntent.putExtra("new_address", orgAddress)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }, Request.RequestType.REQUEST_TYPE_UPDATE_ADDRESS, dataPayLoad, Constant.RETRY_COUNT)
    }


    /**
     * Clears focus from the field being edited and hides the keyboard before reading the adapter's
     * landmark, locality and pincode flags; all three must be true.
     */
    private fun performValidation(): Boolean {
        val selectedEditText = adapter!!.selectedEditText
        selectedEditText?.clearFocus()
        adapter!!.hideKeyboard()
        return if (adapter!!.isValidLandmark && adapter!!.isValidLocality && adapter!!.isValidPincode) true else false

    }

    /**
     * Resolves city and state ids for a location-derived address. It uses the cached serviceable
     * city list when Database has one. Otherwise it fetches the list with an empty data field,
     * caches it through parseCity and matches against it. Failed fetches and parse errors only
     * hide the progress dialog, so the address keeps the ids it already had.
     */
    internal fun getCityList(addressDetails: AddressDetails) {
        val serviceableCities = Database.getInstance().serviceableCityList
        if (serviceableCities == null) {
            val dataPayLoad = HashMap<String, String>()
            dataPayLoad["data"] = ""
            progressbarVisibility(true)
            WebRepo.callService(object : NetworkListener.Responsebridge {
                override fun onFail(param: String?, requestType: Request.RequestType?, error: KAError) {
                    progressbarVisibility(false)
                }

                override fun onSuccess(result: JsonElement?, request_type: Request.RequestType?) {
                    progressbarVisibility(false)
                    try {
                        val responseObj = JSONObject(result.toString())
                        if (!responseObj.getBoolean("error")) {
                            assignCityAndStateId(addressDetails, parseCity(responseObj.getJSONArray("message")))
                        }
                    } catch (e: Exception) {

                    }

                }
            }, Request.RequestType.REQUEST_TYPE_SERVICEABLE_CITY, dataPayLoad, Constant.RETRY_COUNT)
        } else {
            try {
                assignCityAndStateId(addressDetails, serviceableCities)
            } catch (e: Exception) {

            }

        }
    }

    /**
     * Builds one CityObject per entry from city_name, city_id, state_name and state_id. A
     * malformed entry stops parsing, and the cities read so far are returned.
     */
    private fun parseCity(jsonArray: JSONArray): List<CityObject> {
        val cityObjects = ArrayList<CityObject>()
        try {
            val count = jsonArray.length()
            for (i in 0 until count) {
                val jsonObject = jsonArray.getJSONObject(i)

                val cityObject = CityObject()
                cityObject.cityName = jsonObject.getString("city_name")
                cityObject.cityId = jsonObject.getInt("city_id")
                cityObject.stateName = jsonObject.getString("state_name")
                cityObject.stateId = jsonObject.getInt("state_id")
                cityObjects.add(cityObject)
            }
            // Reached only when every entry parsed, so a partial list is never cached as the
            // serviceable cities.
            Database.getInstance().serviceableCityList = cityObjects
        } catch (je: JSONException) {
            je.printStackTrace()
        }

        return cityObjects
    }

    /**
     * Takes the first city whose name matches, ignoring case (e.g. "delhi" matches "Delhi"). Its
     * city and state ids are written to orgAddress, which the shown callers set to addressDetails
     * beforehand, and the list is refreshed. With no match, a not-serviceable snackbar appears and
     * the ids are left unchanged.
     */
    private fun assignCityAndStateId(addressDetails: AddressDetails?, cityObjects: List<CityObject>) {
        var isCityFound = false
        for (city in cityObjects) {
            if (addressDetails?.city.equals(city.cityName, ignoreCase = true)) {
                orgAddress!!.cityId = city.cityId
                orgAddress!!.stateId = city.stateId
                setupListView()
                isCityFound = true
                break
            }
        }
        if (!isCityFound) {
            Utility.showSnackBar(findViewById(R.id.new_address_parent), resources.getString(R.string.not_serviceable_city), Snackbar.LENGTH_LONG, null, null)
        }

    }

    /**
     * Asks the token service to change the user's city. A true "status" stores cityObject as the
     * selected city and goes home. A false status, a failed call or an unparsable reply shows the
     * generic error snackbar.
     */
    private fun updateCity(cityObject: CityObject) {
        val requestData = RequestData()
        requestData.setCityUpdateData(cityObject.cityId.toString())
        WebRepo.callTokenService(object : NetworkListener.Responsebridge {
            override fun onFail(param: String?, requestType: Request.RequestType?, kaError: KAError) {
                Utility.showSnackBar(findViewById(R.id.new_address_parent), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
            }

            override fun onSuccess(result: JsonElement?, request_type: Request.RequestType?) {
                try {
                    val responseJson = JSONObject(result.toString())
                    if (responseJson.optBoolean("status")) {
                        Database.getInstance().saveCustomObject(cityObject, "selected_city")
                        moveToHome()
                    } else {
                        Utility.showSnackBar(findViewById(R.id.new_address_parent), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Utility.showSnackBar(findViewById(R.id.new_address_parent), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)

                }

            }
        }, Request.RequestType.REQUEST_TYPE_UPDATE_CITY, requestData.dataPayLoad)
    }

    /**
     * Starts HomeActivity as a new task that clears the current one and its back stack, with no
     * transition animation.
     */
    private fun moveToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        this.overridePendingTransition(0, 0)
        // Tell the dashboard to switch to the cart
        val localBroadcast = LocalBroadcastManager.getInstance(this)
        localBroadcast.sendBroadcast(Intent("Delete").putExtra("Action", Constant.DASHBPOARD_MOVE_TO_CART))
    }

    /**
     * Resets the adapter's city-selection flag each time this screen comes back to the front.
     */
    override fun onResume() {
        super.onResume()
        if (adapter != null) {
            adapter!!.setIsCitySelectionOpened(false)
        }
    }

    /**
     * The add and update codes choose the retry action in showErrorView; REQUEST_TYPE_CITY is
     * matched in onActivityResult and is visible outside the class.
     */
    companion object {
        private const val REQUEST_TYPE_ADD_ADDRESS = 1
        private const val REQUEST_TYPE_UPDATE_ADDRESS = 2
        const val REQUEST_TYPE_CITY = 3
    }
}
