/*
 * Lets the user choose which tests are favourites, then sends the chosen test names to the server
 * and closes with a result. onCreate sets up the progress dialog and layout, then getTrendingData
 * wires the list and the submit card around the model held by BookTestFragment. Taps on rows
 * toggle is_favourite on the shared TrendingData objects, capped by the model's selection_count.
 * The submit card posts an update-test request through WebRepo, and this activity receives the
 * reply as the Responsebridge. onSuccess returns RESULT_OK, and onFail only hides the dialog and
 * shows a snackbar, so the user can try again.
 */
package com.pelrerix.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.adapter.DashBoardTestEditAdapter
import com.pelrerix.database.Database
import com.pelrerix.fragment.BookTestFragment
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.LoginData
import com.pelrerix.model.TrendingReportModel
import com.pelrerix.model.TrendingReportModel.TrendingData
import com.pelrerix.model.UpdateTestModel
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.WebRepo

class DashBoardEditTestActivity : BaseActivity(), NetworkListener.Responsebridge {
    private var progressDialog: Dialog? = null
    /**
     * Taken from BookTestFragment in getTrendingData. onSuccess reads it again, so it must be
     * assigned before any network reply arrives.
     */
    private lateinit var trendingReportModel: TrendingReportModel

    /**
     * Throws a NullPointerException on a null list. Otherwise it returns a new list with only the
     * favourite rows, so its size is the current selection count.
     */
    private fun filterTrendList(trendingDataList: List<TrendingData>?): List<TrendingData> {
        return trendingDataList!!.filter { it.is_favourite }
    }


    private fun getTrendingData() {

        trendingReportModel = BookTestFragment.trendingReportModelForTest
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.userGroupRecylceView).layoutManager = mLayoutManager
        // Favourite tests are listed first
        val trendingDataList =
            trendingReportModel.message.trending_data.sortedWith(compareBy { !it.is_favourite })
        // sortedWith builds a new list but holds the same TrendingData objects, so toggling
        // is_favourite here also changes trendingReportModel.
        findViewById<RecyclerView>(R.id.userGroupRecylceView).adapter =
            DashBoardTestEditAdapter(this, trendingDataList, object :
                DashBoardTestEditAdapter.OnItemClickListener {
                // The adapter passes the row position as a string. The position indexes the sorted
                // list, not the model's original order.
                override fun onItemClick(item: String) {
                    // Removing a favourite is always allowed and skips the limit check below.
                    if (trendingDataList[item.toInt()].is_favourite) {
                        trendingDataList[item.toInt()].is_favourite =
                            !trendingDataList[item.toInt()].is_favourite
                        findViewById<RecyclerView>(R.id.userGroupRecylceView).adapter?.notifyDataSetChanged()
                        return
                    }

                    // Only adding is capped. With selection_count 3 and three rows already marked,
                    // a fourth tap shows selection_max_msg and changes nothing.
                    if (filterTrendList(trendingDataList).size >= trendingReportModel.message.settings.selection_count) {
                        Utility.showSnackBar(
                            findViewById<View>(R.id.snackbar_layout),
                            String.format(trendingReportModel.message.settings.selection_max_msg),
                            Snackbar.LENGTH_LONG, null, null
                        )
                        return
                    }
                    trendingDataList[item.toInt()].is_favourite =
                        !trendingDataList[item.toInt()].is_favourite
                    findViewById<RecyclerView>(R.id.userGroupRecylceView).adapter?.notifyDataSetChanged()

                }
            })

        findViewById<CardView>(R.id.addTestCardView).setOnClickListener {
            // Submitting with no favourite selected is refused locally, and no request is sent.
            if (filterTrendList(trendingDataList).isEmpty()) {
                Utility.showSnackBar(
                    findViewById<View>(R.id.snackbar_layout),
                    String.format(applicationContext.resources.getString(R.string.update_test_count)),
                    Snackbar.LENGTH_LONG, null, null
                )
            } else {
                val data = Database.getInstance()
                    .getCustomObject("login_data") as LoginData
                val newList = mutableListOf<String>()
                val filterToBeDownload = filterTrendList(trendingDataList)
                for (item: TrendingData in filterToBeDownload) {
                    newList.add(item.test_name)
                }

                lateinit var payload: UpdateTestModel

                // When the chosen beneficiary is the logged-in user, the payload sends "0" in the
                // beneficiary slot instead of the user's id.
                payload = if (BookTestFragment.beneficiary_id == data.userId) {
                    UpdateTestModel(
                        Database.accessToken!!, Utility.getDeviceId(), data.userId!!, "0",
                        TextUtils.join(",", newList)
                    )
                } else {
                    UpdateTestModel(
                        Database.accessToken!!, Utility.getDeviceId(), data.userId!!,
                        BookTestFragment.beneficiary_id, TextUtils.join(",", newList)
                    )
                }

                // The whole payload travels as one JSON string under the "data" form key.
                val payloadJson = Gson().toJson(payload)
                val params = HashMap<String, String>()
                params["data"] = payloadJson
                progressbarVisibility(true)
                WebRepo.callService(
                    this,
                    Request.RequestType.REQUEST_TYPE_UPDATE_TEST,
                    params, Constant.RETRY_COUNT
                )

            }

        }
    }


    private fun progressbarVisibility(visibility: Boolean) {
        try {

            // The dialog is posted to the UI thread, so this method can be called from any thread.
            runOnUiThread(Runnable {
                if (visibility)
                    progressDialog?.show()
                else
                    progressDialog?.dismiss()
            })

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = KAProgressDialog.progressDialog(this)
        setContentView(R.layout.activity_dash_board_edit_test)
        supportActionBar?.setTitle(this.getString(R.string.action_edit_test))

        getTrendingData()
    }

    override fun onFail(response: String?, type: Request.RequestType?, error: KAError) {
        progressbarVisibility(false)
        Utility.showSnackBar(
            findViewById<View>(R.id.snackbar_layout),
            resources.getString(R.string.error_generic),
            Snackbar.LENGTH_LONG, null, null
        )

    }

    override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
        progressbarVisibility(false)
        val returnIntent = Intent()
        // The caller receives the model's toString() output, not the object itself.
        returnIntent.putExtra("trendingReportModel", trendingReportModel.toString())
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }
}
