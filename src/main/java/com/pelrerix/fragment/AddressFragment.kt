/*
 * Shows the user's saved addresses in a list and lets them edit, delete, add or, in the booking
 * flow, pick one. Each resume requests the addresses from the server. parseAddress refills the
 * shared addressArray in place, flags the stored selected address and sorts the list, then
 * setupListView either binds the list and adapter or refreshes them. The Database keys
 * "selected_address" and "selected_city" hold the current choice and are read and written by the
 * load, delete, pick and activity-result paths. Picking an address in a different city asks for
 * confirmation, updates the city on the server, stores both, restarts HomeActivity and broadcasts
 * a move-to-cart action.
 */
package com.pelrerix.fragment

import android.app.Activity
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

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.HomeActivity
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.activity.NewAddressActivity
import com.pelrerix.adapter.AddressAdapter
import com.pelrerix.callback.AddressCallback
import com.pelrerix.database.Database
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

class AddressFragment : Fragment() {

    companion object {
        /**
         * Request codes let onActivityResult tell an edited address from a newly added one.
         */
        private const val REQUEST_CODE_EDIT_ADDRESS = 4
        private const val REQUEST_CODE_NEW_ADDRESS = 5
    }

    /**
     * The one list instance shared with the adapter and the click handlers; onCreateView creates
     * it, and loads clear and refill it in place, so every holder sees the same entries.
     */
    private var addressArray: ArrayList<AddressDetails>? = null

    /**
     * Stays null until the first successful load binds it; onCreateView resets it so a new view is
     * bound again.
     */
    private var listView: ListView? = null

    /**
     * Bound lazily by showErrorView the first time an error or empty state is shown on the current
     * view.
     */
    private var errorView: RelativeLayout? = null

    private var btnNewAddress: Button? = null

    private var adapter: AddressAdapter? = null

    /**
     * Set by setBookingFlow and read when an item is tapped, a retry runs or the add button is
     * pressed; when true, tapping an address selects it and closes the screen, and retry loads by
     * city.
     */
    private var isBookingFlow: Boolean = false

    /**
     * Created in onCreateView when a context exists; progressbarVisibility shows or dismisses it,
     * and a null dialog simply skips both.
     */
    private var progressDialog: Dialog? = null

    /**
     * The adapter calls this with a menu item id: edit opens NewAddressActivity with the address
     * and edit_mode, returning under REQUEST_CODE_EDIT_ADDRESS; delete goes to deleteAddress; any
     * other id is ignored.
     */
    private val addressCallback = object : AddressCallback {
        override fun onItemClick(itemId: Int, selectedObject: AddressDetails) {
            when (itemId) {
                R.id.menu_edit_item -> {
                    val intent = Intent(context, NewAddressActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("address_details", selectedObject)
                    intent.putExtra("edit_mode", true)
                    startActivityForResult(intent, REQUEST_CODE_EDIT_ADDRESS)
                    if (activity != null) {
                        activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    }
                }

                R.id.menu_delete_item -> deleteAddress(selectedObject)
            }
        }
    }

    /**
     * Sends a delete request for the address id; on a response with error false it removes the
     * matching entry, clears the stored selection if it pointed at that entry, then shows the
     * empty view or refreshes the list; a network failure only hides the progress dialog.
     */
    private fun deleteAddress(addressDetails: AddressDetails) {
        val data = RequestData()
        // The id is force-unwrapped, so an address without an id throws here before any request is
        // sent.
        data.setDeleteAddressData(addressDetails.addressId!!)
        val req = HashMap<String, String>()
        // The request carries the string form of the "data" entry that RequestData built.
        req["data"] = data.data["data"].toString()

        progressbarVisibility(true)

        val listener = object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {

                progressbarVisibility(false)

                try {
                    val res = JSONObject(response.toString())
                    val error = res.getBoolean("error")
                    if (!error) {

                        // The loop breaks right after remove, so the list is never iterated again
                        // after being modified, which would otherwise throw
                        // ConcurrentModificationException.
                        for (details in addressArray!!) {
                            // Ids are compared ignoring case, unlike the exact compareTo in
                            // parseAddress.
                            if (details.addressId.equals(addressDetails.addressId, true)) {
                                addressArray!!.remove(details)
                                // Clearing the stored selection when its id matches keeps a
                                // deleted address from staying selected for later screens.
                                val selected = Database.getInstance().getCustomObject("selected_address")
                                if (selected != null) {
                                    val selectedDetails = selected as AddressDetails
                                    if (details.addressId.equals(selectedDetails.addressId, true)) {
                                        Database.getInstance().saveCustomObject(null, "selected_address")
                                    }
                                }
                                break
                            }
                        }

                        // An emptied list switches to the empty-address view instead of refreshing
                        // an empty adapter.
                        if (addressArray == null || addressArray!!.isEmpty()) {
                            showErrorView(null)
                            return
                        }

                        reloadList()

                    } else {
                        if (activity != null) {
                            Utility.showSnackBar(activity!!.findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG,
                                    null, null)
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    if (activity != null) {
                        Utility.showSnackBar(activity!!.findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG,
                                null, null)
                    }
                }

            }

            override fun onFail(message: String?, requestType: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
            }
        }

        WebRepo.callService(listener, Request.RequestType.REQUEST_TYPE_DELETE_ADDRESS, req, Constant.RETRY_COUNT)
    }

    /**
     * Posts the show or dismiss to the activity's UI thread so any callback can call it; it does
     * nothing while detached, and exceptions are printed, not thrown.
     */
    private fun progressbarVisibility(visibility: Boolean) {
        try {
            if (activity != null) {
                activity!!.runOnUiThread {
                    if (visibility) {
                        progressDialog?.show()
                    } else {
                        progressDialog?.dismiss()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Hides the list, error view and add button while loading; on success the "message" array goes
     * through setupListView, an empty result shows the empty view, an error flag or bad JSON shows
     * a generic snackbar, and a failure shows the error view with its KAError.
     */
    private fun getAddress() {
        if (listView != null){
            listView!!.visibility = View.GONE
        }
        if (errorView != null){
            errorView!!.visibility = View.GONE
        }
        if (btnNewAddress != null){
            btnNewAddress!!.visibility = View.GONE
        }

        progressbarVisibility(true)

        val listener = object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val json = JSONObject(response.toString())
                    val error = json.getBoolean("error")
                    if (!error) {
                        // setupListView must run first because it refills addressArray, which the
                        // empty check below reads.
                        setupListView(json.getJSONArray("message"))

                        if (addressArray == null || addressArray!!.isEmpty()) {
                            showErrorView(null)
                        }

                    } else {
                        if (activity != null) {
                            Utility.showSnackBar(activity!!.findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG,
                                    null, null)
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    if (activity != null) {
                        Utility.showSnackBar(activity!!.findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG,
                                null, null)
                    }
                }

            }

            override fun onFail(message: String?, requestType: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                showErrorView(error)
            }
        }

        // An empty parameter map asks for all of the user's addresses, with no city filter.
        WebRepo.callService(listener, Request.RequestType.REQUEST_TYPE_ADDRESS, HashMap<String, String>(), Constant.RETRY_COUNT)


    }

    /**
     * Same flow as getAddress, but requests only the addresses of the city stored under
     * "selected_city"; the retry button uses it in the booking flow.
     */
    private fun getAddressByCityId() {
        if (listView != null){
            listView!!.visibility = View.GONE
        }
        if (errorView != null){
            errorView!!.visibility = View.GONE
        }
        if (btnNewAddress != null){
            btnNewAddress!!.visibility = View.GONE
        }
        // The cast throws if nothing, or something other than a CityObject, is stored under
        // "selected_city".
        val cityObject = Database.getInstance().getCustomObject("selected_city") as CityObject
        val data = HashMap<String, String>()
        data["data"] = cityObject.cityId.toString()

        progressbarVisibility(true)

        val listener = object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val json = JSONObject(response.toString())
                    val error = json.getBoolean("error")
                    if (!error) {
                        setupListView(json.getJSONArray("message"))

                        if (addressArray == null || addressArray!!.isEmpty()) {
                            showErrorView(null)
                        }

                    } else {
                        if (activity != null) {
                            Utility.showSnackBar(activity!!.findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG,
                                    null, null)
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    if (activity != null) {
                        Utility.showSnackBar(activity!!.findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG,
                                null, null)
                    }
                }

            }

            override fun onFail(message: String?, requestType: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                showErrorView(error)
            }
        }

        WebRepo.callService(listener, Request.RequestType.REQUEST_TYPE_ADDRESS_BY_CITY, data, Constant.RETRY_COUNT)
    }

    /**
     * Parses the response into addressArray, binds or refreshes the list, and then always shows
     * the list and add button and hides the error view.
     */
    private fun setupListView(address: JSONArray) {
        parseAddress(address)

        // The first successful load on a view binds the list, its click listener and the adapter.
        // Later loads only refresh the data. If the fragment has no view, for example after the
        // response arrives late, nothing is bound.
        if (listView == null) {
            if (view == null) {
                return
            }
            listView = view!!.findViewById(R.id.list_address)

            // Tapping clears the first entry flagged as selected and flags the tapped one; only in
            // the booking flow is the choice acted on or stored.
            listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                    val item = parent.adapter.getItem(position) as AddressDetails

                    for (details in addressArray!!) {
                        if (details.isSelected) {
                            details.isSelected = false
                            break
                        }
                    }

                    item.isSelected = true

                    if (isBookingFlow && activity != null) {
                        // A CityObject is built from the address's city fields so it can be
                        // compared with the stored city.
                        val city = CityObject()
                        city.cityId = item.cityId
                        city.cityName = item.city
                        city.stateId = item.stateId
                        city.stateName = item.state
                        // Picking an address in another city needs confirmation before the city is switched
                        if (isCityChanged(city)) {
                            showDialog(city, item)
                        }else {
                            // Same city: the address is stored as the selection at once and the
                            // host activity is closed.
                            Database.getInstance().saveCustomObject(item, "selected_address")
                            activity!!.finish()
                        }
                    }
                }

            }

            // The adapter gets the same addressArray instance, so later in-place changes reach it
            // through reloadList.
            adapter = AddressAdapter(context!!, addressArray, isBookingFlow, addressCallback)
            listView!!.adapter = adapter

        } else {
            reloadList()
        }

        listView!!.visibility = View.VISIBLE
        // btnNewAddress is bound in onCreateView, so it is non-null whenever the view exists.
        btnNewAddress!!.visibility = View.VISIBLE
        if (errorView != null){
            errorView!!.visibility = View.GONE
        }
    }

    /**
     * Needs listView and adapter, which only the first setupListView on a view sets; it hands the
     * current list to the adapter and tells it to redraw.
     */
    private fun reloadList() {
        listView!!.invalidate()
        adapter!!.setArrayList(addressArray!!)
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Reads the stored selection once, empties addressArray in place, builds an AddressDetails per
     * element, flags the one whose id equals the stored id, then sorts; if an element fails to
     * parse, the entries already added stay and are left unsorted.
     */
    private fun parseAddress(array: JSONArray) {
        var selected: AddressDetails? = null
        if ( Database.getInstance().getCustomObject("selected_address") != null){
            selected = Database.getInstance().getCustomObject("selected_address") as AddressDetails
        }
        addressArray!!.clear()

        try {
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                val addressDetails = AddressDetails(jsonObject)
                // The stored id is checked for null first; a parsed address without an id throws
                // on the force-unwrap.
                if ((selected?.addressId != null) && selected.addressId!!.compareTo(addressDetails.addressId!!) == 0){
                    addressDetails.isSelected = true
                }
                addressArray!!.add(addressDetails)
            }

            sortAddress(false)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Sorts by addressId as strings, descending when isAscending is false; string order is by
     * character, so with ids "9" and "10" the descending order is "9", then "10".
     */
    private fun sortAddress(isAscending: Boolean) {
        if (addressArray != null && !addressArray!!.isEmpty()) {
            addressArray!!.sortWith (Comparator { first: AddressDetails, second: AddressDetails -> if (isAscending) first.addressId!!.compareTo(second.addressId!!) else second.addressId!!.compareTo(first.addressId!!) })
        }
    }

    /**
     * Hides the action_tips item when the host's menu contains it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val item = menu.findItem(R.id.action_tips)
        if (item != null) {
            item.isVisible = false
        }
    }

    /**
     * Also sets the action bar subtitle and cart badge, creates the progress dialog and wires the
     * add button; casting activity to BaseActivity throws if the host is not one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.address, container, false)
        // A fresh, empty list is created for each new view, before any load fills it, and the
        // list and error view are bound again from the new view.
        addressArray = ArrayList()
        listView = null
        errorView = null

        var actionBar: ActionBar? = null
        if (activity != null) {
            actionBar = (activity as BaseActivity).supportActionBar
            (activity as BaseActivity).setBadge(Database.getInstance().cartItemCount)
        }
        if (actionBar != null) {
            actionBar.title = ""
            actionBar.subtitle = context!!.resources.getString(R.string.action_address_book)
        }

        if (context != null){
            progressDialog = KAProgressDialog.progressDialog(context!!)
        }else{
            progressDialog = null
        }

        btnNewAddress = view.findViewById(R.id.btn_add_address)
        // The new address comes back through onActivityResult under REQUEST_CODE_NEW_ADDRESS.
        btnNewAddress!!.setOnClickListener {
            val intent = Intent(activity, NewAddressActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("booking_flow", isBookingFlow)
            startActivityForResult(intent, REQUEST_CODE_NEW_ADDRESS)
            if (activity != null) {
                activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }
        }

        setHasOptionsMenu(true)

        return view
    }

    /**
     * Reloads all addresses on every resume, including the return from the edit and add screens,
     * so the list and its selected flag reflect any change stored in onActivityResult.
     */
    override fun onResume() {
        super.onResume()
        getAddress()
    }

    /**
     * Returns true only when the stored city's id differs from the given one; a
     * NullPointerException during the lookup is caught and treated as no change.
     */
    private fun isCityChanged(city:CityObject):Boolean{
        try {
            val oldCity = Database.getInstance().getCustomObject("selected_city") as CityObject
            if (oldCity.cityId != city.cityId) {
                return true
            }
        }catch (e: NullPointerException){
            e.printStackTrace()
        }
        return false
    }

    /**
     * Asks the server, through the token service, to switch to the given city; only when the
     * response has "status" true are the city and address stored and moveToCart called, otherwise
     * a generic snackbar is shown.
     */
    private fun updateCity(city:CityObject,address:AddressDetails){

        val requestData = RequestData()
        requestData.setCityUpdateData(city.cityId.toString())

        val listener = object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {
                try {
                    val res = JSONObject(response.toString())
                    // This response is judged by "status", whereas the address calls in this class
                    // read "error".
                    if( res.optBoolean("status") ){
                        Database.getInstance().saveCustomObject(city, "selected_city")
                        Database.getInstance().saveCustomObject(address, "selected_address")
                        moveToCart()
                    }else{
                        Utility.showSnackBar(activity!!.findViewById(R.id.address_parent), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG,
                                null, null)
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                    Utility.showSnackBar(activity!!.findViewById(R.id.address_parent), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG,
                            null, null)
                }
            }

            override fun onFail(message: String?, requestType: Request.RequestType?, error: KAError) {
                Utility.showSnackBar(activity!!.findViewById(R.id.address_parent), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG,
                        null, null)
            }
        }
        WebRepo.callTokenService(listener, Request.RequestType.REQUEST_TYPE_UPDATE_CITY, requestData.dataPayLoad)
    }

    /**
     * Restarts HomeActivity in a cleared task with no transition, then sends a local broadcast
     * named "Delete" carrying the move-to-cart action; the broadcast is skipped when detached.
     */
    private fun moveToCart(){
        val intent = Intent(activity, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        if (activity != null) {
            activity!!.overridePendingTransition(0, 0)
        }
        val broadcastManager = if (activity != null) LocalBroadcastManager.getInstance(activity!!) else null
        val broadcastIntent = Intent("Delete")
        broadcastIntent.putExtra("Action", Constant.DASHBPOARD_MOVE_TO_CART)
        broadcastManager?.sendBroadcast(broadcastIntent)
    }

    /**
     * Builds a confirmation dialog for switching cities: Yes runs updateCity with the city and
     * address, No just closes it; nothing is shown when detached.
     */
    private fun showDialog(city: CityObject, item: AddressDetails){
        val builder = if (activity != null) AlertDialog.Builder(activity!!) else null
        builder?.setMessage(R.string.city_change)
        builder?.setTitle(resources.getString(R.string.alert))
        builder?.setIcon(if (context != null) ContextCompat.getDrawable(context!!, R.mipmap.ic_launcher) else null)
        builder?.setPositiveButton(R.string.yes) { _, _ ->
            updateCity(city, item)
        }
        builder?.setNegativeButton("No") { _, _ ->

        }

        val dialog = builder?.create()
        dialog?.show()
    }

    /**
     * onActivityResult runs before onResume, so the selection changed here is what parseAddress
     * flags when the list reloads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_NEW_ADDRESS && resultCode == Activity.RESULT_OK){
            // A RESULT_OK from the add screen must carry "new_address"; that address becomes the
            // stored selection.
            val newAddress = data!!.getSerializableExtra("new_address") as AddressDetails
            Database.getInstance().saveCustomObject(newAddress, "selected_address")
        }else if (requestCode == REQUEST_CODE_EDIT_ADDRESS && resultCode == Activity.RESULT_OK){
            // In the booking flow, an edit that moved the address to another city than the stored
            // one clears the selection.
            if (isBookingFlow) {
                val address: AddressDetails = data!!.getSerializableExtra("new_address") as AddressDetails
                val city: CityObject = Database.getInstance().getCustomObject("selected_city") as CityObject
                if (city.cityId != address.cityId) {
                    Database.getInstance().saveCustomObject(null, "selected_address")
                }
            }
        }
    }

    /**
     * The flag is read when a click or retry happens, so it can be set any time before the user
     * acts.
     */
    fun setBookingFlow(bookingFlow: Boolean) {
        isBookingFlow = bookingFlow
    }

    /**
     * Binds the error view and its retry button once per view, hides the list and shows one of
     * three states: no network, empty address book (null error) or any other error.
     */
    private fun showErrorView(error: KAError?){
        // Nothing is shown once the view is gone, e.g. after the user left while the request ran.
        if (view == null) return
        if (errorView == null && view != null){
            errorView = view!!.findViewById(R.id.error_view)
            view!!.findViewById<Button>(R.id.btn_retry).setOnClickListener {
                if (isBookingFlow){
                    getAddressByCityId()
                }else {
                    getAddress()
                }
            }
        }
        if (listView != null) {
            listView!!.visibility = View.GONE
        }
        errorView!!.visibility = View.VISIBLE

        val btn = errorView!!.findViewById<Button>(R.id.btn_retry)
        val text = errorView!!.findViewById<TextView>(R.id.error_text)
        val image = errorView!!.findViewById<ImageView>(R.id.error_image)
        // The no-network code is matched ignoring case, and the retry button stays visible while
        // the add button is hidden.
        if (error != null && error.errorCode.equals(KAError.ERROR_NO_NETWORK, true)){
            image.setImageResource(R.drawable.no_internet)
            text.text = error.errorMsg
            btn.visibility = View.VISIBLE
            if (btnNewAddress == null)
                return
            btnNewAddress!!.visibility = View.GONE
        }else if (error == null){
            image.setImageResource(R.drawable.address_book)
            text.text = resources.getString(R.string.message_empty_address_book)
            btn.visibility = View.GONE
            if (btnNewAddress == null)
                return
            btnNewAddress!!.visibility = View.VISIBLE
        }else{
            // Any other error shows the server-error image with its message and offers retry.
            image.setImageResource(R.drawable.server_error)
            text.text = error.errorMsg
            btn.visibility = View.VISIBLE
            if (btnNewAddress == null)
                return
            btnNewAddress!!.visibility = View.GONE
        }

    }
}
