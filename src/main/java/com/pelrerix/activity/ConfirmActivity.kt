/*
 * Shows a booking summary for the cart passed in the "cart_object" extra, lets the user fill in
 * each row, then sends the booking and moves to a success or payment screen. createCellItems
 * builds the rows as CellData objects and loadRecycleView hands them to a ConfirmAdapter, which
 * reports taps back through two callbacks. Date and time slots are fetched only on the first date
 * or time tap, stored in bookingLogic and pushed into the adapter. On confirm, the adapter's
 * checks gate bindDataToObject, which reads the chosen values back out of the rows, and
 * confirmBooking then posts them. onCreate must read the cart and find the button before anything
 * else runs, because later steps dereference both.
 */
package com.pelrerix.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.adapter.ConfirmAdapter
import com.pelrerix.callback.BookingCallback
import com.pelrerix.database.Database
import com.pelrerix.misc.Analytics
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.AddressDetails
import com.pelrerix.model.BookingLogic
import com.pelrerix.model.CartObject
import com.pelrerix.model.CellData
import com.pelrerix.model.CityObject
import com.pelrerix.model.FinalBookingData
import com.pelrerix.model.LoginData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import org.json.JSONObject

class ConfirmActivity : BaseActivity() {

    /**
     * Read once from the launch extras; most methods dereference it with !!, so a launch without
     * "cart_object" makes setTotalPrice throw in onCreate.
     */
    private var cartObject: CartObject? = null
    private lateinit var bookingData: FinalBookingData
    /**
     * The rows handed to the adapter. createCellItems clears and refills this same instance,
     * setAddress writes into its Address row, and bindDataToObject reads the user's final choices
     * back from it.
     */
    private var listItems: MutableList<CellData>? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Copied from the date row when the adapter reports a choice, so that createCellItems can put
     * the chosen slot back after a rebuild.
     */
    private var scheduledDate: String? = null
    private var scheduledTime: String? = null
    private var currentAddress: String? = null
    /**
     * Decides whether the Name row is filled with the stored login name or left empty; patient-row
     * taps set it.
     */
    private var isPatient = true
    private var adapter: ConfirmAdapter? = null
    /**
     * Stays null until the date/time service answers; while it is null, a date or time tap starts
     * a network fetch instead of opening a picker.
     */
    private var bookingLogic: BookingLogic? = null
    private var progressDialog: Dialog? = null
    private lateinit var button: Button

    /**
     * Rows store these constants by ordinal in CellData.cellType, so reordering them changes which
     * row each stored integer refers to.
     */
    enum class CellType {
        CELL_TYPE_NAME,
        CELL_TYPE_ADDRESS,
        CELL_TYPE_DATE,
        CELL_TYPE_PRE_CONDITION,
        CELL_TYPE_PATIENT,
        CELL_TYPE_PAYMENT
    }

    /**
     * Worked out from the cart's prepaid and COD flags by visiblePaymentOptions and given to the
     * adapter only when it is first created.
     */
    enum class VisiblePaymentOption {
        OPTION_NONE,
        OPTION_NET_BANKING,
        OPTION_COD,
        OPTION_BOTH
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm)
        progressDialog = KAProgressDialog.progressDialog(this)
        com.flurry.android.FlurryAgent.logEvent("ConfirmBooking")
        Analytics.logFinaliseOrderEvent()

        bookingData = FinalBookingData()
        val extras = intent.extras
        if (extras != null) {
            cartObject = extras.getParcelable("cart_object")
        }
        button = findViewById(R.id.proceedBtn)
        setTotalPrice()
        footerSetup()
        createCellItems()
        loadRecycleView()
    }

    override fun onResume() {
        super.onResume()
        setAddress()
        loadRecycleView()
        enableProceedBtn()
    }

    /**
     * Builds the rows in order Name, Address, Date, an optional Pre-condition row and Payment. It
     * reuses the cached address, date and time so a rebuild keeps them.
     */
    private fun createCellItems() {
        if (listItems == null) {
            listItems = ArrayList()
        } else {
            listItems!!.clear()
        }

        // The cast throws if nothing is stored under "login_data" or the stored object is another
        // type.
        val data = Database.getInstance().getCustomObject("login_data") as LoginData
        var name = ""
        if (isPatient) {
            name = data.name as String
        }

        var cellData = CellData(name, "Name", CellType.CELL_TYPE_NAME.ordinal)
        listItems?.add(cellData)

        name = if (currentAddress == null) "" else currentAddress.toString()
        cellData = CellData(name, "Address", CellType.CELL_TYPE_ADDRESS.ordinal)
        listItems?.add(cellData)

        var left = if (scheduledDate == null) "" else scheduledDate.toString()
        val right = if (scheduledTime == null) "" else scheduledTime.toString()
        cellData = CellData(left, right, CellType.CELL_TYPE_DATE.ordinal)
        listItems?.add(cellData)

        // Only added when at least one test carries non-empty pre-condition text.
        left = preCondition
        if (left.isNotEmpty()) {
            cellData = CellData(left, "", CellType.CELL_TYPE_PRE_CONDITION.ordinal)
            listItems?.add(cellData)
        }

        // "-1" marks no payment choice. bindDataToObject maps "0" to online, "1" to COD and
        // anything else to an empty mode.
        cellData = CellData("-1", "", CellType.CELL_TYPE_PAYMENT.ordinal)
        listItems?.add(cellData)
    }

    private fun setTotalPrice() {
        val tv = findViewById<TextView>(R.id.finalPrice)
        val priceFormat = resources.getString(R.string.price)
        // The cart total is turned into text and passed as the single argument of the price format
        // string.
        tv.text = String.format(priceFormat, cartObject!!.cartTotal.toString())
    }

    /**
     * Collects pre-conditions keyed by preConditionId, so tests sharing an id add one line, and
     * the last such test's text wins. Tests with blank ids are skipped. Each non-empty text
     * becomes "* text" plus a line separator, and the last character is then removed. For example,
     * ids "3", "3" and "5" give two bullet lines. The line order follows HashMap iteration, not
     * test order. A cart with null tests throws at the !! on indices.
     */
    private val preCondition: String
        get() {
            val sb = StringBuilder()

            val keys: MutableMap<String, String> = HashMap()
            for (i in cartObject?.tests?.indices!!) {
                val testData = cartObject!!.tests!![i]
                if (testData.preConditionId!!.trim { it <= ' ' }.isNotEmpty()) {
                    keys[testData.preConditionId!!] = testData.preCondition as String
                }
            }

            for ((_, value) in keys) {
                if (value.isNotEmpty()) {
                    sb.append("* ")
                    sb.append(value)
                    sb.append(System.getProperty("line.separator"))
                }
            }

            if (sb.isNotEmpty()) {
                // Removes one character, which is the whole trailing separator only when the
                // separator is a single character such as "\n".
                sb.delete(sb.length - 1, sb.length)
            }
            return sb.toString()
        }

    /**
     * Prepaid and COD together give OPTION_BOTH, prepaid only gives OPTION_NET_BANKING, COD only
     * gives OPTION_COD, and neither gives OPTION_NONE.
     */
    private val visiblePaymentOptions: VisiblePaymentOption
        get() {
            var retValue = VisiblePaymentOption.OPTION_NONE

            if (cartObject!!.isAllowedPrepaid) {
                retValue = if (cartObject!!.isAllowedCOD) { // Both visible
                    VisiblePaymentOption.OPTION_BOTH
                } else { // Online Only
                    VisiblePaymentOption.OPTION_NET_BANKING
                }
            } else {
                if (cartObject!!.isAllowedCOD) { // COD Only
                    retValue = VisiblePaymentOption.OPTION_COD
                }
            }

            return retValue
        }

    /**
     * The adapter calls this with 1 for a date tap and any other value for a time tap. The first
     * tap fetches slots; later taps refresh the adapter and open the matching picker directly.
     */
    private val bookingLogicCallback = object : BookingLogicCallback {
        override fun onItemClick(dateClicked: Int) {
            if (bookingLogic == null) {
                getBookingDateTime(dateClicked)
            } else {
                loadRecycleView()
                if (dateClicked == 1)
                    adapter?.loadDate()
                else
                    adapter?.loadTime()
            }
        }
    }

    /**
     * Handles row taps reported by the adapter. Every branch falls through to enableProceedBtn, so
     * the button's look follows each change.
     */
    private val callback = object : BookingCallback {
        override fun onItemClick(v: View?, obj: Any) {

            val cellData = obj as CellData

            when {
                cellData.cellType == CellType.CELL_TYPE_PATIENT.ordinal -> {
                    // A name of "1", compared ignoring case, means patient. The rebuild recreates
                    // the Payment row with "-1", so that row's earlier payment value is replaced.
                    isPatient = cellData.name.equals("1", true)
                    createCellItems()
                    loadRecycleView()
                }
                cellData.cellType == CellType.CELL_TYPE_DATE.ordinal -> {
                    scheduledDate = cellData.name
                    scheduledTime = cellData.placeholder
                    loadRecycleView()
                }
                // Returns through onActivityResult with BENEFICIARY_ACTIVITY_START_CODE, where the
                // price and beneficiaries are copied back into the cart.
                cellData.cellType == CellType.CELL_TYPE_NAME.ordinal -> {
                    val beneficiaryIntent = Intent(this@ConfirmActivity, BeneficiaryActivity::class.java)
                    beneficiaryIntent.putExtra("cart_object", cartObject)
                    beneficiaryIntent.putExtra("is_from_drawer", false)
                    startActivityForResult(beneficiaryIntent, BENEFICIARY_ACTIVITY_START_CODE)
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
                // Started without a result. The chosen address is read from the database when
                // onResume calls setAddress.
                cellData.cellType == CellType.CELL_TYPE_ADDRESS.ordinal -> {
                    val intent = Intent(this@ConfirmActivity, AddressActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("booking_flow", true)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
            }

            enableProceedBtn()
        }
    }

    /**
     * The first call finds the view and creates the adapter from the current state. Later calls
     * push the rebuilt rows and the latest bookingLogic into the existing adapter. Any exception
     * is printed and the list keeps what it showed before.
     */
    private fun loadRecycleView() {
        try {
            if (recyclerView == null) {
                recyclerView = findViewById<RecyclerView>(R.id.booking_recycle_view)
                val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                recyclerView?.layoutManager = layoutManager
                // The payment options and the callbacks are fixed here; later refreshes do not
                // pass them again.
                adapter = ConfirmAdapter(this, listItems, recyclerView!!, visiblePaymentOptions, cartObject!!, bookingLogic, bookingLogicCallback, callback)
                recyclerView?.adapter = adapter
            } else {
                recyclerView?.invalidate()
                adapter?.setListItems(listItems!!)
                adapter?.parseDayTimeData(bookingLogic)
                adapter?.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The click checks the rows with errors shown, and only when all checks pass does it copy the
     * rows into bookingData and send it.
     */
    private fun footerSetup() {
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        button.text = resources.getString(R.string.confirm_order)
        button.setOnClickListener {
            if (performValidations(true)) {
                bindDataToObject()
                confirmBooking()
            }
        }
    }

    /**
     * Asks the date/time service for the cart's lab, then opens the date picker for itemClicked 1
     * or the time picker otherwise. The progress dialog is shown first, and every callback path
     * hides it.
     */
    private fun getBookingDateTime(itemClicked: Int) {
        progressbarVisibility(true)
        val params = HashMap<String, String>()
        params["labId"] = cartObject?.labId.toString()
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(responseString: String?, requestType: Request.RequestType?, error: KAError) {
                error.errorMsg?.let {
                    Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), it, Snackbar.LENGTH_LONG, null, null)
                }
                progressbarVisibility(false)
            }

            override fun onSuccess(responseString: JsonElement?, requestType: Request.RequestType?) {
                // The message is parsed in its own step so the second try can still show it if a
                // later step throws. If the response is not a JSON object at all, an empty
                // snackbar is shown and the method returns early.
                var msg: String
                try {
                    val response = JSONObject(responseString.toString())
                    msg = response.optString("message")
                } catch (e: Exception) {
                    e.printStackTrace()
                    Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), "", Snackbar.LENGTH_LONG, null, null)
                    progressbarVisibility(false)
                    return
                }
                try {
                    val response = JSONObject(responseString.toString())

                    if (response.getBoolean("error")) {
                        Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), msg, Snackbar.LENGTH_LONG, null, null)
                    } else {
                        // On error "message" is read as text, but on success it is read as an
                        // object. optJSONObject gives null when it is not an object.
                        val messageObj = response.optJSONObject("message")
                        bookingLogic = BookingLogic(messageObj)
                        loadRecycleView()
                        if (itemClicked == 1)
                            adapter?.loadDate()
                        else
                            adapter?.loadTime()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), msg, Snackbar.LENGTH_LONG, null, null)
                }

                progressbarVisibility(false)
            }

        }, Request.RequestType.REQUEST_TYPE_DATE_TIME, params, Constant.RETRY_COUNT)
    }

    /**
     * Copies the cart-level fields first, then walks the rows for address, time and payment. The
     * !! on couponCode and beneficiaries throws when the cart has none.
     */
    private fun bindDataToObject() {
        bookingData.needHardCopy = cartObject!!.isHCAdded
        bookingData.finalPrice = cartObject!!.cartTotal.toLong()
        bookingData.couponCode = cartObject!!.couponCode!!
        bookingData.isSelf = cartObject!!.isSelfAdded
        bookingData.beneficiaries = cartObject!!.beneficiaries!!
        for (cellData in listItems!!) {
            when {
                // The cast throws when nothing is stored under "selected_address".
                cellData.cellType == CellType.CELL_TYPE_ADDRESS.ordinal -> bookingData.addressDetails = Database.getInstance().getCustomObject("selected_address") as AddressDetails
                // Joins the row's two halves with a space, giving "<date> <time>".
                cellData.cellType == CellType.CELL_TYPE_DATE.ordinal -> bookingData.bookingTime = "${cellData.name} ${cellData.placeholder}"
                cellData.cellType == CellType.CELL_TYPE_PAYMENT.ordinal -> {
                    if (cellData.name.equals("0", true)) { // Online Payment
                        bookingData.paymentMode = PAYMENT_MODE_ONLINE
                    } else if (cellData.name.equals("1", true)) { // COD
                        bookingData.paymentMode = PAYMENT_MODE_COD
                    } else {
                        bookingData.paymentMode = ""
                    }
                }
            }
        }
    }

    /**
     * Serialises bookingData through RequestData and sends its "data" entry as the only parameter.
     */
    private fun confirmBooking() {
        val dataObject = RequestData()
        dataObject.setMultipleBookingData(bookingData)
        val params = HashMap<String, String>()
        params["data"] = dataObject.data["data"].toString()

        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(responseString: String?, requestType: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                val msg = error.errorMsg ?: resources.getString(R.string.error_generic)
                Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), msg, Snackbar.LENGTH_LONG, null, null)
            }

            // When "error" is true, the message is shown. Otherwise a COD booking goes to the
            // success screen with the raw response, and any other mode, including an empty one,
            // goes to the payment screen with "bookingid".
            override fun onSuccess(responseString: JsonElement?, requestType: Request.RequestType?) {
                var msg = ""
                progressbarVisibility(false)
                try {
                    val response = JSONObject(responseString.toString())
                    msg = response.optString("message")
                    if (response.getBoolean("error")) {
                        Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), msg, Snackbar.LENGTH_LONG, null, null)
                    } else {
                        Analytics.logBookingInitiateEvent()
                        // Compared ignoring case against the same companion value that
                        // bindDataToObject stored.
                        if (bookingData.paymentMode.equals(PAYMENT_MODE_COD, true)) {
                            com.flurry.android.FlurryAgent.logEvent("Payment",
                                    hashMapOf(
                                            "PaymentMode" to "Offline",
                                            "PaymentStatus" to "Success"
                                    )
                            )
                            val intent = Intent(this@ConfirmActivity, SuccessActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("booking_details", responseString.toString())
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                        } else {
                            val jsonString = responseString.toString()
                            val bookingId = response.optString("bookingid")
                            openPaymentActivity(bookingId, jsonString)
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), msg, Snackbar.LENGTH_LONG, null, null)
                }
            }
        }, Request.RequestType.REQUEST_TYPE_BOOK, params, Constant.RETRY_COUNT)
    }

    /**
     * Hands the payment screen the booking id and the full booking response text.
     */
    private fun openPaymentActivity(bookingId: String, response: String) {
        val intent = Intent(this@ConfirmActivity, PaymentActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("booking_id", bookingId)
        intent.putExtra("207", "Confirm")
        intent.putExtra("booking_details", response)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    /**
     * The checks run in order and stop at the first failure, so when errors are shown only the
     * first problem is reported.
     */
    private fun performValidations(showError: Boolean): Boolean {
        return adapter!!.isValidName(showError) && adapter!!.isAddressSelected(showError) && adapter!!.isDateAndTimeSelected(showError) && adapter!!.isPaymentModeSelected(showError)
    }

    /**
     * Public so it can be called from outside this class. Mode 0 (online) shows the pay-now text
     * and any other mode shows the confirm text.
     */
    fun changeProceedBtnText(paymentMode: Int) {
        val text = if (paymentMode == 0) {
            resources.getString(R.string.pay_now_order)
        } else {
            resources.getString(R.string.confirm_order)
        }
        button.text = text
        enableProceedBtn()
    }

    /**
     * Changes only the background. The button stays clickable, and its click listener repeats the
     * checks.
     */
    private fun enableProceedBtn() {
        button.setBackgroundResource(if (performValidations(false)) {
            R.drawable.proceedbtncart
        } else {
            R.drawable.proceedbtncartdisavle
        })
    }

    /**
     * Runs on every resume. A stored address counts only if its cityId matches the stored selected
     * city; otherwise the row is emptied and the stored address is cleared. If the list has no
     * Address row, the address is cleared as well. Only the first Address row is updated.
     */
    private fun setAddress() {
        if (listItems == null || listItems!!.isEmpty())
            return

        currentAddress = ""
        for (cellData in listItems!!) {
            if (cellData.cellType == CellType.CELL_TYPE_ADDRESS.ordinal) {
                val storedAddress = Database.getInstance().getCustomObject("selected_address")
                if (storedAddress != null) {
                    val address = storedAddress as AddressDetails
                    // The cast throws if an address is stored but no city is.
                    val cityObject = Database.getInstance().getCustomObject("selected_city") as CityObject
                    if (address.cityId == cityObject.cityId)
                        currentAddress = address.fullAddress
                }
                cellData.name = currentAddress
                break
            }

        }
        if (currentAddress!!.isEmpty()) {
            Database.getInstance().saveCustomObject(null, "selected_address")
        }
        loadRecycleView()
    }

    /**
     * Wraps the dialog calls in runOnUiThread so the network callbacks can call it without regard
     * to which thread they run on.
     */
    private fun progressbarVisibility(visible: Boolean) {
        try {
            runOnUiThread {
                if (visible) {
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
     * A returned price of 0 keeps the current total. On RESULT_OK the beneficiaries and self flag
     * are always replaced, and the self flag defaults to true when the extra is absent. data!!
     * throws if OK arrives with no intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BENEFICIARY_ACTIVITY_START_CODE && resultCode == Activity.RESULT_OK) {
            val price = data!!.getIntExtra("price", 0)
            if (price != 0) {
                this.cartObject!!.cartTotal = price
                setTotalPrice()
            }
            this.cartObject?.beneficiaries = data.getParcelableArrayListExtra("beneficiaries")
            this.cartObject?.isSelfAdded = data.getBooleanExtra("is_self_selected", true)
        }
    }

    /**
     * The two mode strings are both sent as paymentMode and compared in confirmBooking; the code
     * identifies the beneficiary screen's result.
     */
    companion object {
        var PAYMENT_MODE_ONLINE = "Pay Now"
        var PAYMENT_MODE_COD = "Pay Later"
        var BENEFICIARY_ACTIVITY_START_CODE = 100
    }
}
