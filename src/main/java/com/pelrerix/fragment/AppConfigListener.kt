/*
 * Copies app-wide settings from a successful configuration response into static fields on
 * Database, where other code can read them. The response must be a JSON object with a boolean
 * "error" and, when that is false, a "message" object holding the values.
 */
package com.pelrerix.fragment

import com.google.gson.JsonElement
import com.pelrerix.database.Database
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import org.json.JSONObject

class AppConfigListener : NetworkListener.Responsebridge {
    override fun onSuccess(response: JsonElement?, requestFor: Request.RequestType?) {
        try {
            val respObj = JSONObject(response.toString())
            // getBoolean throws if "error" is missing or not a boolean. A null response becomes
            // the text "null", which JSONObject also rejects. In both cases the catch below logs
            // the exception and nothing is stored.
            val isServerError = respObj.getBoolean("error")
            if (!isServerError) {
                val respObject = respObj.optJSONObject("message")
                if(respObject!=null){
                    // optString yields an empty string for a missing key, so a key absent from the
                    // response still overwrites the value stored before.
                    Database.tnCUrl = respObject.optString("termsandcondition")
                    Database.benefinificiaryMinAge= respObject.optString("minBeneficiaryAge")
                    Database.customerCareHelpEmail = respObject.optString("customer_help_email")
                    Database.customerCareHelpNumber = respObject.optString("customer_care_mobile")
                    Database.consoleAPIURL  = respObject.optString("console_url")

                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On failure nothing is written, so the Database fields keep whatever values they held before.
     */
    override fun onFail(errmsg: String?, requestFor: Request.RequestType?, error: KAError) {


    }


}
