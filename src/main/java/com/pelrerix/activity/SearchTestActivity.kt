/*
 * Runs a search screen for tests. On creation it loads tag names for the selected city and shows
 * them as a two-column grid. Typing schedules a text search 500 ms later, and tapping a tag runs a
 * search by that tag; both replace the grid with a list of selectable result rows. Selected rows
 * collect in saveItemArray, which drives the cart badge and the cart bar. Tapping the cart sends
 * the selected test ids to the server and leaves the screen on success. Failures of the tag
 * requests swap the list for an error view whose retry reloads the tags.
 */
package com.pelrerix.activity

import android.app.Dialog
import android.app.VoiceInteractor
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.adapter.SearchTagAdapter
import com.pelrerix.adapter.SearchTagPkgAdapter
import com.pelrerix.database.Database
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.CityObject
import com.pelrerix.model.ErrorModel
import com.pelrerix.model.SearchKeyWordModel
import com.pelrerix.model.SearchModel
import com.pelrerix.model.SearchPayloadModel
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import io.reactivex.disposables.Disposable
import org.json.JSONException
import org.json.JSONObject

/**
 * Tag-name and tag-search requests pass this activity as their listener, so their results arrive
 * in onSuccess/onFail below. Text search and cart save use their own anonymous listeners instead.
 */
class SearchTestActivity : BaseActivity(), NetworkListener.Responsebridge {
    private lateinit var searchView: SearchView
    internal var searchTagRecycle: RecyclerView? = null

    private var search_src_text: SearchView.SearchAutoComplete? = null

    internal lateinit var tvCartCount: TextView
    internal lateinit var tvMsg: TextView

    internal lateinit var cartLayout: LinearLayout

    internal var progressDialog: Dialog? = null

    /**
     * Disposable of the latest text search, assigned only in getSearchedItems, so
     * cancelPreviousRequest can drop a response that has not arrived yet.
     */
    private var previousRequest: Disposable? = null


    /**
     * handler and runnable are created once by getTestsFromServer and reused; removeCallbacks only
     * cancels a pending post when it is given this same runnable instance.
     */
    private var runnable: Runnable? = null
    private var handler: Handler? = null

    /**
     * Latest query text, read when the delayed runnable fires, so the search uses the text as it
     * is at that moment, not when it was posted.
     */
    internal var searchText: String? = null

    private var errorView: RelativeLayout? = null

    /**
     * Built by getTagName with an empty tag name; each tag tap overwrites tag_name and
     * re-serialises it. Tags appear only after getTagName has set this field.
     */
    internal var searchPayloadModel: SearchPayloadModel? = null

    /**
     * Cached tag list; when the query is cleared, the grid is rebuilt from this cache unless it is
     * null or has no entries.
     */
    internal var searchModelTag: SearchModel? = null

    /**
     * Assigned from the text-search or tag-search response before any result adapter that reads it
     * is created.
     */
    internal lateinit var searchKeyModel : SearchKeyWordModel

    internal var payloadData: HashMap<String, String>? = null

    internal var gson = Gson()


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_test)
        searchTagRecycle = findViewById(R.id.relatedRecylceView)

        errorView =  findViewById(R.id.errorView)

        progressDialog = KAProgressDialog.progressDialog(this)

        tvMsg = findViewById(R.id.tvMsg)

        cartLayout = findViewById(R.id.cartLay)
        cartLayout.visibility = View.GONE
        tvCartCount = findViewById(R.id.tvCarCount)

        // Two checks lead to the same snackbar: an empty saveItemArray, or no entry that is
        // selected and has a non-null pathtest_id.
        cartLayout.setOnClickListener(View.OnClickListener {
            if (saveItemArray == null || saveItemArray!!.isEmpty()) {
                Utility.showSnackBar(
                    findViewById(R.id.snackbar_layout),
                    resources.getString(R.string.empty_test_cart_search),
                    Toast.LENGTH_SHORT,
                    null,
                    null
                )
            } else {
                val selectedTestIds = ArrayList<String>()

                // Only selected entries with a non-null pathtest_id are kept; for example,
                // selected ids "11" and "12" join to "11:12".
                for (i in saveItemArray!!.indices) {
                    if (saveItemArray!![i].is_Selectd) {
                        saveItemArray!![i].pathtest_id?.let { selectedTestIds.add(it) }
                    }
                }


                val testIds = TextUtils.join(":", selectedTestIds)
                if (testIds == "") {
                    Utility.showSnackBar(
                        findViewById(R.id.snackbar_layout),
                        resources.getString(R.string.empty_test_cart_search),
                        Toast.LENGTH_SHORT,
                        null,
                        null
                    )
                }else {
                    // The lab id comes from the first entry of saveItemArray, whether or not that
                    // entry is selected; the cart request requires it to be non-null.
                    saveCartItems(testIds, saveItemArray!![0].pathlab_id)
                }
            }

        })

        // Shows the progress dialog; onSuccess or onFail hides it when the tag response arrives.
        getTagName()

        // Replaces the current thread's StrictMode policy with one that permits all operations.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
    }


    /**
     * Builds the search field already expanded and focused, so the keyboard target is ready as
     * soon as the menu exists.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.action_search)
        searchItem.expandActionView()
        searchView = searchItem.actionView as SearchView
        searchView.queryHint = resources.getString(R.string.app_search_test)
        searchView.isIconified = false
        searchView.onActionViewExpanded()
        searchView.isFocusable = true
        searchView.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        searchView.requestFocusFromTouch()
        searchView.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchView.setBackgroundResource(R.drawable.search_view_round_background)
        // Inner text field of the SearchView; later used for the keyboard search action and to
        // write a chosen tag name back into the box.
        search_src_text = searchView.findViewById(R.id.search_src_text)
        search_src_text!!.setTextColor(Color.GRAY)
        search_src_text!!.hint = getString(R.string.search_your_test)
        search_src_text!!.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        val closeButton = searchView.findViewById(R.id.search_close_btn) as ImageView
        closeButton.setImageResource(R.drawable.ic_close_search_view)
        // setMargins takes pixels, so the 55 right margin varies in size with screen density.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.setMargins(0, 0, 55, 0)
        closeButton.layoutParams = params
        search_src_text!!.setHintTextColor(Color.GRAY)
        search_src_text!!.setPadding(10, 0, 0, 0);
        search_src_text!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_dash, 0, 0, 0);
        search_src_text!!.compoundDrawablePadding = 16;
        search_src_text!!.textSize = 16f
        search_src_text!!.setTextColor(ContextCompat.getColor(this, R.color.black));

        // The keyboard search key runs the search at once, bypassing the 500 ms delay. Returning
        // false leaves the default editor handling in place.
        search_src_text!!.setOnEditorActionListener(OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The raw text is checked, not the trimmed one, so a query of only spaces is still
                // sent as-is.
                if (search_src_text!!.text.toString().length > 0) {
                    searchText = search_src_text!!.text.toString()
                    getSearchedItems()
                } else {
                    Utility.hideSoftKeyboard(this@SearchTestActivity)
                }
            }
            false
        })

        // View elevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchView.elevation = 12f
        }

        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {

            }

        })

        // Returning false from submit keeps the SearchView default; the real submit path is the
        // editor action listener above.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {

                // Trims every character with a code at or below a space, such as tabs and
                // newlines.
                searchText = newText.trim { it <= ' ' }

                // There are three cases: non-empty text schedules a delayed search; empty text
                // with no cached tags fetches them again; empty text with cached tags rebuilds the
                // grid without a network call.
                if (searchText!!.isNotEmpty()) {
                    getTestsFromServer()
                } else if (searchModelTag == null || searchModelTag!!.message.isEmpty()) {
                    getTagName()
                } else {
                    tvMsg.text = resources.getString(R.string.message_search_tag)
                    tvMsg.setTextColor(ContextCompat.getColor(this@SearchTestActivity, R.color.search_tag_c0lor))

                    // The cart bar is shown only while something is saved; saveItemArray starts as
                    // an empty list and is never reassigned here.
                    if (saveItemArray!!.size == 0) {
                        cartLayout.visibility = View.GONE
                    } else {
                        cartLayout.visibility = View.VISIBLE
                    }

                    // Same grid and tap handling as setTagData, but built from the cached
                    // searchModelTag.
                    val mLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                    searchTagRecycle!!.layoutManager = mLayoutManager
                    val mAdapter = SearchTagAdapter(
                        this@SearchTestActivity,
                        searchModelTag!!.message,
                        object : SearchTagAdapter.OnItemClickListener {
                            override fun onItemClick(item: String) {
                                progressbarVisibility(true)
                                searchPayloadModel!!.tag_name = item
                                val data = gson.toJson(searchPayloadModel)
                                payloadData = HashMap()
                                payloadData!!["data"] = data
                                Utility.hideSoftKeyboard(this@SearchTestActivity)
                                WebRepo.callService(this@SearchTestActivity, Request.RequestType.REQUEST_TYPE_GET_SEARCH_BY_TAG, payloadData!!, Constant.RETRY_COUNT)

                            }
                        })
                    searchTagRecycle!!.adapter = mAdapter
                }
                // Returning true marks the text change as handled.
                return true
            }
        })
        return true
    }

    /**
     * Disposes the in-flight text search and removes any pending delayed one. handler is non-null
     * only after getTestsFromServer, which sets runnable in the same call.
     */
    private fun cancelPreviousRequest() {
        if (previousRequest != null)
            previousRequest!!.dispose()
        if (handler != null)
            handler!!.removeCallbacks(runnable!!)
    }

    /*
     * This method cancels previous request and sets new request.
     * */
    private fun getTestsFromServer() {

        // Cancelling first keeps at most one pending and one in-flight search. For example, typing
        // "th" then "thy" within 500 ms sends only "thy".
        cancelPreviousRequest()

        if (handler == null)
            handler = Handler()
        if (runnable == null) {
            runnable = Runnable { getSearchedItems() }
        }

        // 500 ms debounce before getSearchedItems runs.
        handler!!.postDelayed(runnable!!, 500)
    }


    /**
     * Items the user has selected across searches; result-row taps add or remove entries based on
     * each item's is_Selectd flag.
     */
    internal var saveItemArray: ArrayList<SearchKeyWordModel.Message>? =  ArrayList<SearchKeyWordModel.Message>()

    /**
     * The loop counts every entry, so the badge equals cartData.size. The parameter shadows the
     * field of the same name.
     */
    internal fun getCartCount(tvCartCount: TextView, cartData: List<SearchKeyWordModel.Message>) {
        var cartCount = 0

        for (i in cartData.indices) {

            cartCount++
        }

        tvCartCount?.text = cartCount.toString()

        if (cartCount > 0)
            cartLayout.visibility = View.VISIBLE
        else
            cartLayout.visibility = View.GONE

    }


    /*
    * This method retrieves searched items from server.
    * */
    private fun getSearchedItems() {
        // The payload carries the raw query text rather than serialised JSON. String concatenation
        // turns a null searchText into the text "null".
        val payloadData = HashMap<String, String>()
        payloadData["data"] = "" + searchText

        // Stored so the next keystroke or tag result can dispose this request.
        previousRequest = WebRepo.callService(object : NetworkListener.Responsebridge {
            // Text-search failures change nothing on screen: no dialog is shown and no error view
            // appears.
            override fun onFail(message: String?, type: Request.RequestType?, error: KAError) {
            }

            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                try {
                    // The response is parsed twice: first by org.json to read the "error" flag,
                    // then by Gson into the model. A missing "error" key throws JSONException,
                    // which is caught below and leaves the list as it was.
                    val jObject = JSONObject(response.toString())
                    val error = jObject.getBoolean("error")
                    if (!error) {
                        searchKeyModel = gson.fromJson(
                            response.toString(),
                            SearchKeyWordModel::class.java
                        )

                        // An empty result shows the red empty message, and the adapter is still
                        // replaced, so old rows are cleared.
                        if (searchKeyModel.message.isEmpty()){
                            tvMsg.text = resources.getString(R.string.message_empty_search)
                            tvMsg.setTextColor(ContextCompat.getColor(this@SearchTestActivity, R.color.color_red))
                        } else {
                            tvMsg.text = resources.getString(R.string.message_search_match)
                            tvMsg.setTextColor(ContextCompat.getColor(this@SearchTestActivity, R.color.search_tag_c0lor))
                        }

                        if (saveItemArray!!.size == 0) {
                            cartLayout.visibility = View.GONE
                        } else {
                            cartLayout.visibility = View.VISIBLE
                        }

                        val mLayoutManager = LinearLayoutManager(this@SearchTestActivity, LinearLayoutManager.VERTICAL, false)
                        searchTagRecycle!!.layoutManager = mLayoutManager
                        val mAdapter = SearchTagPkgAdapter(
                            this@SearchTestActivity,
                            searchKeyModel.message,
                            object : SearchTagPkgAdapter.OnItemClickListener {
                                // The adapter passes the row index as a string. The item's
                                // is_Selectd value at this moment decides whether it is added to
                                // or removed from the cart.
                                override fun onItemClick(position: String) {

                                    val selectedItem = searchKeyModel.message[Integer.parseInt(position)]
                                    if (selectedItem.is_Selectd) {
                                        saveItemArray!!.add(selectedItem)
                                    } else {
                                        saveItemArray!!.remove(selectedItem)
                                    }
                                    getCartCount(tvCartCount, saveItemArray!!)


                                }
                            })
                        searchTagRecycle!!.adapter = mAdapter
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }, Request.RequestType.REQUEST_TYPE_SEARCH_TEXT, payloadData, Constant.RETRY_COUNT)
    }


    /**
     * Requires a CityObject stored under "selected_city" and a non-null access token; otherwise
     * the cast or the !! throws. The retry button also calls this method.
     */
    internal fun getTagName() {
        progressbarVisibility(true)
        val selectedCity = Database.getInstance()
            .getCustomObject("selected_city") as CityObject
        val accessToken: String = Database.accessToken!!
        val deviceId: String = Utility.getDeviceId()
        val cityId: String = selectedCity.cityId.toString()
        // Kept in searchPayloadModel so tag taps reuse the same token, device and city values.
        searchPayloadModel = SearchPayloadModel(accessToken, deviceId, cityId, "")
        var json = gson.toJson(searchPayloadModel)
        payloadData = HashMap()
        payloadData!!["data"] = json
        WebRepo.callService(this, Request.RequestType.REQUEST_TYPE_GET_SEARCH_TAG_NAME, payloadData!!, Constant.RETRY_COUNT)
    }


    /*
     * Saves the selected tests to the cart and leaves the search screen on success.
     * */
    private fun saveCartItems(testIds: String, pathLabId: String?) {
        // setCartData builds a map, and only its "data" entry, as a string, is forwarded as the
        // payload.
        val requestData = RequestData()
        requestData.setCartData(testIds, pathLabId!!)
        val cartPayload = HashMap<String, String>()
        cartPayload["data"] = requestData.data["data"].toString()
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(message: String?, type: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
            }

            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val jsonObject = JSONObject(response.toString())
                    if (!jsonObject.getBoolean("error")) {
                        // If the screen was opened from "Home" (any letter case), CartActivity is
                        // started with CLEAR_TOP before finishing. Any other or missing "from"
                        // just finishes, going back to the previous screen.
                        if (intent.getStringExtra("from") != null) {
                            if (intent.getStringExtra("from")!!.equals("Home", ignoreCase = true)) {
                                val cartIntent = Intent(this@SearchTestActivity, CartActivity::class.java)
                                cartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(cartIntent)
                            }
                        }
                        finish()
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    } else {
                        // Shows the server's message, or an empty text when the response has no
                        // "message" key.
                        Utility.showSnackBar(findViewById(R.id.snackbar_layout), jsonObject.optString("message"), Toast.LENGTH_SHORT, null, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Utility.showSnackBar(findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Toast.LENGTH_SHORT, null, null)
                }
            }
        }, Request.RequestType.REQUEST_TYPE_SAVE_CART, cartPayload, Constant.RETRY_COUNT)
    }


    /*
   * Method for show and dismiss progress dialog
   * */
    internal fun progressbarVisibility(visibility: Boolean) {
        try {
            runOnUiThread {
                if (visibility) {

                    if (progressDialog != null)
                        progressDialog!!.show()


                } else {
                    if (progressDialog != null)
                        progressDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Reached only for tag-name and tag-search requests, the two that pass this activity as
     * listener.
     */
    override fun onFail(message: String?, type: Request.RequestType?, error: KAError) {
        progressbarVisibility(false)
        showErrorView(error)
    }

    /**
     * The list is made visible before the error flag is checked, which hides any earlier error
     * view.
     */
    override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
        progressbarVisibility(false)
        setListVisibility(true)
        val errorModel = gson.fromJson(response, ErrorModel::class.java)
        val error = errorModel.error

        // Any other request type, or error=true, shows the generic snackbar.
        if (type == Request.RequestType.REQUEST_TYPE_GET_SEARCH_TAG_NAME && !error) {

            searchModelTag = gson.fromJson(response!!.toString(), SearchModel::class.java)
            tvMsg.text = resources.getString(R.string.message_search_tag)
            tvMsg.setTextColor(ContextCompat.getColor(this@SearchTestActivity, R.color.search_tag_c0lor))

            if (saveItemArray!!.size == 0) {
                cartLayout.visibility = View.GONE
            } else {
                cartLayout.visibility = View.VISIBLE
            }

            setTagData(searchModelTag)

        } else if (type == Request.RequestType.REQUEST_TYPE_GET_SEARCH_BY_TAG && !error) {
            // setText fires the SearchView's onQueryTextChange, which posts a delayed text search.
            // Calling cancelPreviousRequest right after removes that post, so the tag results are
            // not replaced. setSelection puts the cursor at the end of the text.
            if (search_src_text != null) {
                if (searchPayloadModel != null) {
                    search_src_text!!.setText(searchPayloadModel!!.tag_name)
                    search_src_text!!.setSelection(searchPayloadModel!!.tag_name.length)
                }
                cancelPreviousRequest()
            }

            searchKeyModel = gson.fromJson(response!!.toString(), SearchKeyWordModel::class.java)

          searchResultByTag(); //show the results by tag name

        } else {
            Utility.showSnackBar(findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Toast.LENGTH_SHORT, null, null)
        }
    }

    /**
     * A no-network error code gets the no_internet image and any other error gets server_error. A
     * null error leaves the previous text and image, and errorCode must be non-null whenever error
     * is non-null.
     */
    private fun setError(error: KAError?) {

        val errorTextView = errorView!!.findViewById<TextView>(R.id.primaryText)
        val imageView = errorView!!.findViewById<ImageView>(R.id.image)
        // The retry button is looked up in the whole activity, not inside errorView.
        var retry = findViewById<Button>(R.id.btn_retry)
        retry.visibility = View.VISIBLE

        if (error != null && error.errorCode!!.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true)) {
            errorTextView.text = error.errorMsg
            imageView.setImageResource(R.drawable.no_internet)
        } else if (error != null) {
            errorTextView.text = error.errorMsg
            imageView.setImageResource(R.drawable.server_error)
        }
    }

    /**
     * Keeps the list and the error view mutually exclusive; either view may be null and is then
     * skipped.
     */
    private fun setListVisibility(visible: Boolean) {
        if (!visible) {
            if (searchTagRecycle != null)
                searchTagRecycle!!.visibility = View.GONE
            if (errorView != null) {
                errorView!!.visibility = View.VISIBLE

            }
        } else {
            if (searchTagRecycle != null)
                searchTagRecycle!!.visibility = View.VISIBLE
            if (errorView != null) {
                errorView!!.visibility = View.GONE
            }
        }
    }


    /**
     * Renders searchKeyModel like a text-search success, but always shows the match message, even
     * for an empty list.
     */
    private fun searchResultByTag() {

        tvMsg.text = resources.getString(R.string.message_search_match)
        tvMsg.setTextColor(ContextCompat.getColor(this@SearchTestActivity, R.color.search_tag_c0lor))

        if (saveItemArray!!.size == 0) {
            cartLayout.visibility = View.GONE
        } else {
            cartLayout.visibility = View.VISIBLE
        }

        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        searchTagRecycle!!.layoutManager = mLayoutManager
        val mAdapter = SearchTagPkgAdapter(
            this,
            searchKeyModel.message,
            object : SearchTagPkgAdapter.OnItemClickListener {
                override fun onItemClick(position: String) {

                    val selectedItem = searchKeyModel.message[Integer.parseInt(position)]
                    if (selectedItem.is_Selectd) {
                        saveItemArray!!.add(selectedItem)
                    } else {
                        saveItemArray!!.remove(selectedItem)
                    }
                    getCartCount(tvCartCount, saveItemArray!!)


                }
            })
        searchTagRecycle!!.adapter = mAdapter

    }


    /**
     * Each tag tap sets tag_name in searchPayloadModel and runs a search by that tag, whose result
     * arrives in onSuccess. The model must be non-null.
     */
    private fun setTagData(model: SearchModel?) {
        val mLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        searchTagRecycle!!.layoutManager = mLayoutManager
        val mAdapter = SearchTagAdapter(
            this@SearchTestActivity,
            model!!.message,
            object : SearchTagAdapter.OnItemClickListener {
                override fun onItemClick(item: String) {
                    progressbarVisibility(true)
                    searchPayloadModel!!.tag_name = item
                    val data = gson.toJson(searchPayloadModel)
                    payloadData = HashMap()
                    payloadData!!["data"] = data
                    Utility.hideSoftKeyboard(this@SearchTestActivity)
                    WebRepo.callService(this@SearchTestActivity, Request.RequestType.REQUEST_TYPE_GET_SEARCH_BY_TAG, payloadData!!, Constant.RETRY_COUNT)

                }
            })
        searchTagRecycle!!.adapter = mAdapter

    }


    /**
     * Taps on the search action are consumed here; all other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == R.id.action_search) {
            true
        } else super.onOptionsItemSelected(item)
    }


    /**
     * Retry always reloads the tag names, even when the failed request was a search by tag.
     */
    private fun showErrorView(error: KAError) {

        val retry = findViewById<Button>(R.id.btn_retry)
        retry.setOnClickListener { getTagName() }
        setListVisibility(false)
        setError(error)
    }


    /**
     * Voice interaction is checked again on each resume.
     */
    override fun onResume() {
        super.onResume()
        voiceInteraction()
    }


     /**
      * Runs only from API 23 and when the activity was started as a voice interaction. It offers
      * two options, both labelled "My Booking" with id 1, and cancelling the prompt finishes the
      * activity.
      */
     private fun voiceInteraction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isVoiceInteraction()) {
                val datas = "My Booking"
                val option = VoiceInteractor.PickOptionRequest.Option(datas, 1)
                option.addSynonym(datas)
                val option2 = VoiceInteractor.PickOptionRequest.Option(datas, 1)
                voiceInteractor.submitRequest(object : VoiceInteractor.PickOptionRequest(VoiceInteractor.Prompt(datas), arrayOf(option, option2), null) {
                    override fun onPickOptionResult(finished: Boolean, selections: Array<VoiceInteractor.PickOptionRequest.Option>, result: Bundle) {
                        if (finished && selections.size == 1) {
                            Log.e("", "")
                        }
                    }

                    override fun onCancel() {
                        activity!!.finish()
                    }
                })
            }
        }
    }
}
