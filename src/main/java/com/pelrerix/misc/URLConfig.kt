package com.pelrerix.misc

import com.pelrerix.R

/**
 * Addresses of the app's backend. All of them are built from the setting R.string.server_address,
 * so every build type talks to the same server. None of them ends in "/".
 */
class URLConfig private constructor() {

    var baseURL: String? = null
    var consoleBaseURL: String? = null

    /**
     * Reads the server address through the application context, so it must run after
     * PelreRixApplication.onCreate.
     */
    fun configureURL() {
        val address = PelreRixApplication.instance!!.getString(R.string.server_address)
        baseURL = "$address/api"
        consoleBaseURL = "$address/console"
        // The payment screen appends "bid=<booking id>".
        paymentURL = "$address/pay/payment?"
        saltURL = "$baseURL/getapisalt"
        smartReportURL = "$address/smartreport"
    }

    companion object {
        private val instance = URLConfig()

        var paymentURL: String? = null
        var saltURL: String? = null
        private var smartReportURL: String? = null

        fun getInstance(): URLConfig = instance

        fun getSmartReportURL(): String {
            if (smartReportURL == null) {
                instance.configureURL()
            }
            return smartReportURL!!
        }

        /**
         * The message of an {"error":true} reply that asks for a new access token.
         */
        fun getAuthFailedMessage(): String = Constant.AUTHENTICATION_FAILED
    }
}
