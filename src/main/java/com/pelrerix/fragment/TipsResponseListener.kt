/*
 * Handles the tips response for BookTestFragment. It replaces the fragment's tips list and its
 * tipHeader and tipFooter, then binds a vertical RecyclerView to a HealthTipsRecycleAdapter over
 * that list. It also points the sheet's close button at expandCloseSheet. The response must be a
 * JSON object with a boolean "error" and, when that is false, an array "message" of tip objects.
 */
package com.pelrerix.fragment

import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.model.TipObject
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import org.json.JSONObject

class TipsResponseListener(private val fragment: BookTestFragment) : NetworkListener.Responsebridge {

    override fun onSuccess(response: JsonElement?, requestFor: Request.RequestType?) {
        try {

            // The list is cleared before parsing, so a server error or a malformed response leaves
            // it empty rather than holding earlier tips.
            fragment.tips.clear()
            val respObj = JSONObject(response.toString())
            val isServerError = respObj.getBoolean("error")
            if (!isServerError) {
                // optString stores an empty string for a missing key; HealthTipShareListener then
                // leaves that part out of the shared text.
                fragment.tipHeader = respObj.optString("tipheader")
                fragment.tipFooter = respObj.optString("tipfooter")
                val tipsArray = respObj.optJSONArray("message")
                // Without a "message" array the RecyclerView is not rebound, so it keeps its
                // previous adapter over the now empty list.
                if (tipsArray != null) {
                    val cnt = tipsArray.length()
                    for (i in 0 until cnt) {
                        val tipJson = tipsArray.getJSONObject(i)
                        val tipObj = TipObject(tipJson)
                        fragment.tips.add(tipObj)
                    }

                    val linearLayoutManager = LinearLayoutManager(fragment.context, RecyclerView.VERTICAL, false)

                    // HealthTipsRecycleAdapter is an inner class of the fragment, so it is created
                    // through the fragment instance.
                    val recyclerAdapter = fragment.HealthTipsRecycleAdapter(fragment.tips)
                    // If the fragment's view is gone when the response arrives, view!! throws and
                    // the catch below logs it. The tips parsed so far stay in the list.
                    fragment.view!!.findViewById<RecyclerView>(R.id.tipsRecylce).layoutManager = linearLayoutManager
                    fragment.view!!.findViewById<RecyclerView>(R.id.tipsRecylce).adapter = recyclerAdapter

                    val closeButton = fragment.view!!.findViewById<ImageButton>(R.id.health_tip_close)
                    // A fresh listener is attached on every successful response, replacing any
                    // earlier one.
                    closeButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            fragment.expandCloseSheet()
                        }
                    })
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On failure nothing changes. tips, tipHeader and tipFooter keep their previous values.
     */
    override fun onFail(errmsg: String?, requestFor: Request.RequestType?, error: KAError) {

    }


}
