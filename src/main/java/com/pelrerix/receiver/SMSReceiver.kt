/*
 * Receives the SMS Retriever API's broadcast, pulls a verification code out of the SMS text and
 * hands it to the SmsListener held in the companion object. A caller binds a listener with
 * bindListener before the SMS arrives and clears it with unbindListener. Because the listener is a
 * single static field, only the most recently bound one is called.
 */
package com.pelrerix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.pelrerix.callback.SmsListener

class SMSReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {

            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras
                // Any status other than SUCCESS, such as a timeout, is skipped without a log.
                val status = extras?.get(SmsRetriever.EXTRA_STATUS) as Status?

                if (status?.statusCode == CommonStatusCodes.SUCCESS) {
                    val message = extras!!.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String?
                    if (message != null) {
                        // With no listener bound or no code found, a !! throws and the catch below
                        // only logs it, so the SMS is dropped.
                        listener!!.messageReceived(getVerificationCode(message)!!)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Error is", e.toString())
        }

    }

    /**
     * Takes the first space-separated word after the first ":", so "Code:4821 valid" and
     * "Code: 4821 valid" give "4821".
     * With no ":" the result is null, and the caller's !! turns that into a logged exception.
     */
    private fun getVerificationCode(message: String): String? {
        var code: String? = null
        // dropLastWhile removes trailing empty parts, so "Code:" splits into just ["Code"] and
        // yields null.
        val parts = message.split(OTP_DELIMITER.toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()

        if (parts.size >= 2) {
            val words = parts[1].trim().split(" ")
                .dropLastWhile { it.isEmpty() }.toTypedArray()

            if (words.size >= 1) {
                code = words[0].trim { it <= ' ' }
            }
        }
        return code
    }

    companion object {

        private var listener: SmsListener? = null

        private val OTP_DELIMITER = ":"

        fun bindListener(aListener: SmsListener) {
            listener = aListener
        }

        fun unbindListener() {
            listener = null
        }
    }

}
