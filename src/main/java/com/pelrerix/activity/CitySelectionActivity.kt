/*
 * Lets the user pick a city from a server list and then send that choice back to the server.
 * onCreate reads the show_home and left_panel extras, creates an empty city list and requests
 * serviceable cities; a reply whose "error" is false is parsed into CityObjects and bound to the
 * list view. Typing in the search view filters the adapter. Tapping a city logs two analytics
 * events and sends an update-city request. If the reply's status is true, the screen either
 * restarts Home in a fresh task, moves to Home, or returns the city as a result. A progress dialog
 * covers each request.
 */
package com.pelrerix.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.widget.SearchView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.HomeActivity
import com.pelrerix.R
import com.pelrerix.adapter.CitySelectionAdapter
import com.pelrerix.database.Database
import com.pelrerix.misc.Analytics
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.CityObject
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo

import com.flurry.android.FlurryAgent as EventTracker

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CitySelectionActivity : BaseActivity() {

    /**
     * Rebuilt on every setupListView call; it stays null until the first successful load, so query
     * changes before that filter nothing.
     */
    private var adapter: CitySelectionAdapter? = null
    private var listView: ListView? = null
    private var cityObjects: ArrayList<CityObject>? = null
    /**
     * When true the choice is mandatory: no up button, back is swallowed, losing search focus does
     * not close the screen, and a successful pick restarts Home in a new task.
     */
    var isShowHome = false
    var isFromLeftPannel = false
    private var progressDialog: Dialog? = null

    /**
     * The payload carries an empty "data" value and the call retries up to Constant.RETRY_COUNT. A
     * failure only hides the progress dialog, while an "error" reply or bad JSON shows the generic
     * snackbar.
     */
    private fun getServiceableCity() {
        val payload = HashMap<String, String>()
        payload.put("data", "")

        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(msg: String?, requestType: Request.RequestType?, err: KAError) {
                progressbarVisibility(false)
            }

            override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    // A null response turns into the text "null", which JSONObject rejects with a
                    // JSONException, so it ends in the generic snackbar.
                    val jo = JSONObject(response.toString())
                    if (!jo.getBoolean("error")) {
                        // Parsing runs before setupListView so the new adapter is built over the
                        // filled list.
                        parseCity(jo.getJSONArray("message"))
                        setupListView()
                    } else {
                        Utility.showSnackBar(findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
                    }

                } catch (e: JSONException) {
                    Utility.showSnackBar(findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
                }

            }

        }, Request.RequestType.REQUEST_TYPE_SERVICEABLE_CITY, payload,Constant.RETRY_COUNT)
    }

    /**
     * Saves the city under "selected_city". With CLEAR_TOP, if Home is already in the back stack,
     * the screens above it, this one included, are cleared.
     */
    fun moveToHome(cityObject: CityObject) {
        Database.getInstance().saveCustomObject(cityObject, "selected_city")
        val i = Intent(this@CitySelectionActivity, HomeActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    /**
     * The list is cleared first so a reload does not duplicate entries. A JSONException stops the
     * loop but keeps earlier entries: if the third of five lacks city_id, two cities are listed.
     */
    private fun parseCity(jsonArray: JSONArray) {
        cityObjects?.clear()
        try {
            val len = jsonArray.length()
            for (i in 0 until len) {
                val jo = jsonArray.getJSONObject(i)
                val cityObject = CityObject()
                cityObject.cityName = jo.getString("city_name")
                cityObject.cityId = jo.getInt("city_id")
                cityObject.stateName = jo.getString("state_name")
                cityObject.stateId = jo.getInt("state_id")
                cityObjects?.add(cityObject)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Posts to the UI thread so network callbacks can call it whatever thread they run on; it does
     * nothing while progressDialog is null.
     */
    fun progressbarVisibility(visibility: Boolean) {
        try {
            runOnUiThread(object : Runnable {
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

    private fun setupListView() {
        // The click listener is attached only the first time; later calls just replace the
        // adapter.
        if (listView == null) {
            listView = findViewById<ListView>(R.id.city_listView)

            listView?.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // The item is read from the adapter, so the position is matched against what
                    // the adapter currently shows.
                    val cityObject = adapterView.adapter.getItem(position) as CityObject

                    val data = java.util.HashMap<String, String>()
                    data.put("CityName", cityObject.cityName!!)
                    EventTracker.logEvent("City", data)

                    Analytics.logCityEvent(cityObject.cityName!!)
                    val requestData = RequestData()
                    requestData.setCityUpdateData((cityObject.cityId).toString())

                    progressbarVisibility(true)
                    WebRepo.callTokenService(object : NetworkListener.Responsebridge {
                        override fun onSuccess(response: JsonElement?, requestType: Request.RequestType?) {
                            progressbarVisibility(false)
                            try {
                                val jo = JSONObject(response.toString())
                                if (jo.optBoolean("status")) {
                                    // Three exits, checked in order: mandatory selection restarts
                                    // Home, the left-panel path calls moveToHome, and otherwise
                                    // the city is returned to the caller.
                                    if (isShowHome) {
                                        Database.getInstance().saveCustomObject(cityObject, "selected_city")
                                        val i = Intent(this@CitySelectionActivity, HomeActivity::class.java)
                                        // NEW_TASK with CLEAR_TASK empties the task so Home
                                        // becomes its only screen, and finish ends this one.
                                        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(i)
                                        finish()
                                    } else if (isFromLeftPannel) {
                                        moveToHome(cityObject)
                                    } else {
                                        val resultIntent = Intent()
                                        resultIntent.putExtra("selected_city", cityObject)
                                        setResult(Activity.RESULT_OK, resultIntent)
                                        finish()
                                    }

                                } else {

                                    // A missing or false "status" reads as false through
                                    // optBoolean, so the user stays here with the generic
                                    // snackbar.
                                    Utility.showSnackBar(findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                                Utility.showSnackBar(findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
                            }

                        }

                        override fun onFail(msg: String?, requestType: Request.RequestType?, err: KAError) {
                            progressbarVisibility(false)
                            Utility.showSnackBar(findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null)
                        }
                    }, Request.RequestType.REQUEST_TYPE_UPDATE_CITY, requestData.dataPayLoad)


                }
            }
        }
        // The adapter wraps the same list that parseCity fills.
        adapter = if (cityObjects != null) CitySelectionAdapter(this, cityObjects!!) else null

        listView?.setAdapter(adapter)
    }

    override fun onBackPressed() {

        // With a mandatory selection, back does nothing.
        if (!isShowHome)
            super.onBackPressed()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before getServiceableCity so the first progressbarVisibility call has a dialog
        // to show.
        progressDialog = KAProgressDialog.progressDialog(this)
        val extras = this.intent.extras
        if (null != extras) {
            isShowHome = extras.getBoolean("show_home")
            isFromLeftPannel = extras.getBoolean("left_panel")
        }
        // Called again because BaseActivity.onCreate already enabled the up button, which is
        // unwanted when selection is mandatory.
        showBackButton(!isShowHome)
        setContentView(R.layout.city_selection)
        // Created before the fetch because parseCity adds through a safe call and would drop every
        // city into a null list.
        cityObjects = ArrayList<CityObject>()
        try {
            getServiceableCity()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.action_search)
        // Expanded at once so the search field is open when the screen appears.
        searchItem.expandActionView()
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = resources.getString(R.string.app_city_selection)

        searchView.setOnQueryTextFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if (!isShowHome && !hasFocus) {

                // When the choice is optional, leaving the search field closes the screen.
                finish()
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {

                // Returning false leaves submit to the SearchView's default handling; filtering
                // happens on each change instead.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                try {
                    if (null != adapter) {
                        // The trim drops spaces and control characters at both ends, so "  abc "
                        // filters as "abc".
                        adapter?.filter(query.trim { it <= ' ' })
                    }
                    listView?.invalidate()

                } catch (e: Exception) {
                }

                // Returning true marks the change as handled.
                return true
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // The search item is consumed here, so it never reaches BaseActivity's handling.
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
