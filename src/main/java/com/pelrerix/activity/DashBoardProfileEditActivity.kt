/*
 * Fetches the logged-in user's group of users and lets one of them be picked, then returns it to
 * the caller. getUserData sends the request through WebRepo, and the reply comes back to onSuccess
 * or onFail because this activity is the Responsebridge. A good reply fills the RecyclerView, and
 * tapping a row finishes the activity with that user as a RESULT_OK extra. A failed reply swaps
 * the list for an error view, whose retry button calls getUserData again.
 */
package com.pelrerix.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.adapter.UserGroupEditAdapter
import com.pelrerix.database.Database
import com.pelrerix.fragment.BookTestFragment
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.ErrorModel
import com.pelrerix.model.LoginData
import com.pelrerix.model.UserGroup
import com.pelrerix.model.UserGroupPayload
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.WebRepo

class DashBoardProfileEditActivity : BaseActivity(), NetworkListener.Responsebridge {
    private val gson = Gson()
    private var progressDialog: Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = KAProgressDialog.progressDialog(this)
        setContentView(R.layout.activity_dash_board_edit)
        supportActionBar?.setTitle(this.getString(R.string.action_change_user))
        // The request starts as soon as the layout is set, so the progress dialog appears on open.
        getUserData()
    }

    /**
     * The logged-in user's id and the access token are required. The !! operators throw if either
     * is missing.
     */
    private fun getUserData() {
        val loginData = Database.getInstance()
            .getCustomObject("login_data") as LoginData
        val payload = UserGroupPayload(
            Database.accessToken!!,
            Utility.getDeviceId(), loginData.userId!!
        )
        val map = HashMap<String, String>()
        val payloadJson = gson.toJson(payload)
        map["data"] = payloadJson
        progressbarVisibility(true)
        WebRepo.callService(
            this,
            Request.RequestType.REQUEST_TYPE_GET_USER_GROUP,
            map, Constant.RETRY_COUNT
        )
    }

    private fun progressbarVisibility(visibility: Boolean) {
        try {

            // The dialog is posted to the UI thread, so it works whether the network callback runs
            // on the main thread or not.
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

    override fun onFail(
        response: String?, type: Request.RequestType?,
        error: KAError
    ) {
        progressbarVisibility(false)
        showErrorView(error)
    }

    override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
        progressbarVisibility(false)
        // The list is shown before the body is checked, so an empty or error reply leaves the list
        // visible with only a snackbar.
        setListVisibility(true)
        // Only the error flag is read from this first parse. The full UserGroup is parsed
        // afterwards, only for a group request that reports no error.
        val data = gson.fromJson(response, ErrorModel::class.java)
        // A null type skips every branch, so nothing is shown beyond the now-visible list.
        if (type != null) {
            if (type == Request.RequestType.REQUEST_TYPE_GET_USER_GROUP && !data.error) {
                val userGroupData =
                    gson.fromJson(response.toString(), UserGroup::class.java)

                if (userGroupData.message.isEmpty()) {
                    Utility.showSnackBar(
                        findViewById<View>(R.id.snackbar_layout),
                        resources.getString(R.string.message_empty_subuser),
                        Snackbar.LENGTH_LONG, null, null
                    )
                } else {
                    setUpDataList(userGroupData)
                }
            } else {

                Utility.showSnackBar(
                    findViewById<View>(R.id.snackbar_layout),
                    resources.getString(R.string.error_generic),
                    Snackbar.LENGTH_LONG, null, null
                )
            }
        }
    }

    private fun setListVisibility(success: Boolean) {
        if (!success) {
            findViewById<RecyclerView>(R.id.userGroupRecylceView).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.error_view).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.userGroupRecylceView).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.error_view).visibility = View.GONE
        }
    }

    private fun setError(error: KAError?) {
        // The retry button is shown for both kinds of error.
        findViewById<Button>(R.id.errot_btn_retry).visibility = View.VISIBLE
        // Error code "3" means there is no network connection
        if (error != null && error.errorCode.equals(KAError.ERROR_NO_NETWORK, true)) {
            findViewById<TextView>(R.id.error_text).text = error.errorMsg
            findViewById<ImageView>(R.id.error_image).setImageResource(R.drawable.no_internet)
        } else {
            // A null error reaches this branch and leaves the error text empty.
            findViewById<TextView>(R.id.error_text).text = error?.errorMsg
            findViewById<ImageView>(R.id.error_image).setImageResource(R.drawable.server_error)
        }
    }

    private fun setUpDataList(userGroupDetails: UserGroup) {
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Each entry's is_master flag is recomputed here. It is true only for entries whose
        // user_id equals the beneficiary currently chosen in BookTestFragment.
        for (i in 0 until userGroupDetails.message.size) {
            userGroupDetails.message[i].is_master =
                userGroupDetails.message[i].user_id == BookTestFragment.beneficiary_id
        }
        findViewById<RecyclerView>(R.id.userGroupRecylceView).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.userGroupRecylceView).adapter =
            UserGroupEditAdapter(this, userGroupDetails.message, object : UserGroupEditAdapter.OnItemClickListener {
                override fun onItemClick(item: String) {
                    // The adapter reports the row position as a string, which indexes
                    // userGroupDetails.message directly.
                    val data = userGroupDetails.message[item.toInt()]
                    val returnIntent = Intent()
                    returnIntent.putExtra(getString(R.string.key_user_model), data)
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                }
            })
    }

    private fun showErrorView(error: KAError?) {
        // The listener is set again on every failure. Each retry sends a fresh request, and that
        // request shows the progress dialog again.
        findViewById<Button>(R.id.errot_btn_retry).setOnClickListener {
            getUserData()
        }

        setError(error)
        setListVisibility(false)
    }
}
