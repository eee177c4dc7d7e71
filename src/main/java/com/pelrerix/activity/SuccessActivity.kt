/*
 * Shows a booking confirmation screen. onCreate reads the booking id, either straight from the
 * extras or from a booking-details JSON string, and then calls getHistoryDetails to fetch that
 * booking from the server. On success the response fills historyData, which also gets payment
 * mode, transaction id, precondition text and booking id. The fixed four-row list from
 * createDataList is then bound to the recycler through the notification adapter. The user leaves
 * through the Home text, which opens order details with a rebuilt back stack, or through the Done
 * item, which returns to HomeActivity; both first clear the selected tests in BookTestFragment.
 */
package com.pelrerix.activity

import android.app.Dialog
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.pelrerix.HomeActivity
import com.pelrerix.R
import com.pelrerix.adapter.OrderSuccessAdapterForNotification
import com.pelrerix.fragment.BookTestFragment
import com.pelrerix.misc.Analytics
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.model.BookingData
import com.pelrerix.model.CellData
import com.pelrerix.model.HistoryDetailsData
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.WebRepo
import org.json.JSONException
import org.json.JSONObject

class SuccessActivity : BaseActivity() {

    /**
     * Row descriptors for the recycler. Each holds only a cell type, and the adapter draws the
     * content from historyData.
     */
    private val dataList = ArrayList<CellData>()
    /**
     * Null until a successful history response has been parsed.
     */
    private var historyData: HistoryDetailsData? = null
    /**
     * Set in onCreate from the extras before getHistoryDetails runs, and read again by the Home
     * click handler.
     */
    private lateinit var bookingId: String
    /**
     * Extras value that decides whether the booking id comes straight from the intent or from a
     * JSON string.
     */
    private var from: String? = null
    private var progressDialog: Dialog? = null


    /**
     * The ordinals of these constants are stored as CellData.cellType, so reordering them changes
     * the number stored for each row kind.
     */
    enum class CellType {
        CELL_TYPE_HEADER,
        CELL_TYPE_COLLECTION_DETAILS,
        CELL_TYPE_TEST_DETAILS,
        CELL_TYPE_BENEFICIARY_DETAILS
    }

    /**
     * Rebuilds the list with one row per CellType in declaration order: header, collection, tests,
     * beneficiary. Clearing first stops repeated calls from duplicating rows.
     */
    private fun createDataList() {

        dataList.clear()

        var cellData = CellData()
        cellData.cellType = CellType.CELL_TYPE_HEADER.ordinal
        dataList.add(cellData)

        cellData = CellData()
        cellData.cellType = CellType.CELL_TYPE_COLLECTION_DETAILS.ordinal
        dataList.add(cellData)

        cellData = CellData()
        cellData.cellType = CellType.CELL_TYPE_TEST_DETAILS.ordinal
        dataList.add(cellData)

        cellData = CellData()
        cellData.cellType = CellType.CELL_TYPE_BENEFICIARY_DETAILS.ordinal
        dataList.add(cellData)
    }

    private fun getHistoryDetails() {

        val params = HashMap<String, String>()
        // The booking id is sent under the key "data".
        params["data"] = "" + bookingId

        // Shown here and dismissed at the start of both callbacks, so the dialog does not outlive
        // the request.
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {

                progressbarVisibility(false)

                try {

                    val jsonObject = JSONObject(response.toString())
                    val messageArray = jsonObject.optJSONArray("message")

                    // The first element of the message array is used only when the error flag is
                    // false. An error response or a parse failure returns early and leaves the
                    // recycler without an adapter.
                    if (!jsonObject.getBoolean("error")) {

                        historyData = HistoryDetailsData(messageArray!!.getJSONObject(0))
                    } else {
                        return
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return
                }

                try {
                    val intentExtras = intent.extras

                    // A transaction_id extra marks an online payment, and its absence is treated
                    // as cash on delivery. The matching label, "online" or "cod", is logged.
                    var transacId: String? = null
                    if (null != intentExtras) {
                        transacId = intentExtras.getString("transaction_id")
                    }

                    val paymentMode: String

                    if (transacId != null) {
                        paymentMode = resources.getString(R.string.prepaid)
                        Analytics.logBookingSuccessEvent("online")

                    } else {
                        paymentMode = resources.getString(R.string.cod)
                        Analytics.logBookingSuccessEvent("cod")
                    }

                    historyData?.paymentMode = paymentMode
                    historyData?.transactionID = transacId
                    historyData?.precondition =
                        getPreconditionForNotification(historyData?.bookingDataArray)
                    historyData?.bookingId = bookingId

                    // The adapter is attached only after historyData is filled in, since the
                    // adapter receives the non-null history object.
                    val layoutManager =
                        LinearLayoutManager(this@SuccessActivity, RecyclerView.VERTICAL, false)
                    findViewById<RecyclerView>(R.id.successRecycle).layoutManager = layoutManager
                    findViewById<RecyclerView>(R.id.successRecycle).adapter =
                        OrderSuccessAdapterForNotification(
                            this@SuccessActivity,
                            dataList,
                            historyData!!,
                            layoutInflater
                        )
                } catch (e: Exception) {
                }
            }

            override fun onFail(message: String?, type: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
            }
        }, Request.RequestType.REQUEST_TYPE_HISTORY_DETAILS, params, Constant.RETRY_COUNT)
    }

    /**
     * Collects precondition text to show. Entries that are null, blank, or whose trimmed text
     * starts with "no" are skipped. Every kept value goes under the same key "1", so at most one
     * survives: the last qualifying entry. A null array throws inside the try, and the method
     * returns an empty string.
     */
    private fun getPreconditionForNotification(bookingArray: ArrayList<BookingData>?): String {

        val stringBuilder = StringBuilder()
        val hashMap = HashMap<String, String>()

        try {
            for (bookDat in bookingArray!!) {
                if (bookDat.preCondition != null && bookDat.preCondition!!.trim().isEmpty()
                        .not() && bookDat.preCondition!!.trim().startsWith("no").not()
                ) {
                    hashMap[1.toString()] = bookDat.preCondition!!
                }
            }

            for (entry in hashMap.entries) {

                val precondition = entry.value

                // Each value is followed by the system line separator.
                if (precondition.isNotEmpty()) {
                    stringBuilder.append(precondition).append(System.getProperty("line.separator"))
                }
            }

            // Drops the final character, which removes the trailing separator when it is one
            // character long. Example: "Fasting 10 hours\n" becomes "Fasting 10 hours".
            if (stringBuilder.isNotEmpty())
                stringBuilder.delete(stringBuilder.length - 1, stringBuilder.length)

        } catch (e: Exception) {
            return ""
        }

        return stringBuilder.toString()
    }

    private fun progressbarVisibility(show: Boolean) {

        try {
            // Network callbacks may arrive off the main thread, so dialog changes are posted to
            // the UI thread.
            runOnUiThread {
                if (show) {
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
     * Back presses are consumed with no action, so the user leaves only through Home or Done.
     */
    override fun onBackPressed() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before getHistoryDetails can run, because progressbarVisibility acts only on a
        // non-null dialog.
        progressDialog = KAProgressDialog.progressDialog(this)
        com.flurry.android.FlurryAgent.logEvent("BookingSuccess")
        setContentView(R.layout.success)
        showBackButton(false)
        createDataList()
        title = resources.getString(R.string.confirm) + "ed"

        val extras = intent.extras

        if (extras != null) {

            // When this value equals the payment-link notification constant, the booking id is
            // read directly. Otherwise it comes from the "bookingid" field of the booking_details
            // JSON. With no extras, or no booking_details, no request is made.
            from = extras.getString("207")

            if (from == Constant.PAYMENT_LINK_NOTI) {

                bookingId = extras.getString("booking_id")!!
                getHistoryDetails()
            } else {

                val bookingDetails = extras.getString("booking_details")

                if (bookingDetails != null) {

                    bookingId = JSONObject(bookingDetails).getString("bookingid")
                    getHistoryDetails()
                }
            }
        }
        findViewById<TextView>(R.id.tvHome).setOnClickListener {

            // Builds the parent stack of OrderDetailsActivity, so pressing back from order details
            // follows its declared parents instead of returning here. The pending intent is sent,
            // and then this screen finishes.
            val taskStackBuilder = TaskStackBuilder.create(this@SuccessActivity)
            val intent = Intent(this, OrderDetailsActivity::class.java)
            intent.putExtra("booking_id", bookingId)
            taskStackBuilder.addParentStack(OrderDetailsActivity::class.java)
            taskStackBuilder.addNextIntent(intent)
            val resultPendingIntent = taskStackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_ONE_SHOT
            )
            resultPendingIntent.send()
            try {
                // Clears the test selections so the next booking starts with none chosen.
                BookTestFragment.selectedItems.clear()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            finish()
        }
    }





    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_edit, menu)
        val doneButton: MenuItem = menu.findItem(R.id.menu_edit)
        // Relabels the edit menu item as a Done action.
        doneButton.title = "Done"

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.menu_edit) {
            try {

                BookTestFragment.selectedItems.clear()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val intent = Intent(this, HomeActivity::class.java)
            // CLEAR_TOP removes the activities above an existing HomeActivity in the task, so the
            // booking screens are dropped rather than left behind it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            finish()


            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
