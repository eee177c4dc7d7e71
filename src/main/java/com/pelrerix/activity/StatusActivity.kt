/*
 * Lets the user enter a mobile number and request a one-time password for it, then opens
 * OTPVerificationActivity with the server's reply. onCreate wires the views; each onResume fetches
 * app configuration into Database. Typing keeps mobileNumber in step with the text field. Both the
 * proceed button and the keyboard's Go/Enter key go through validateAndGetStatus, which calls
 * getOtp only for a valid number. Both network calls show progressDialog while they run and hide
 * it in their callbacks.
 */
package com.pelrerix.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.component.KAImageButton
import com.pelrerix.database.Database
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request.RequestType
import com.pelrerix.network.WebRepo

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class StatusActivity : AppCompatActivity() {

    /**
     * Looked up again on every text change by clearButtonVisibility; onCreate also sets it so the
     * click listener can be attached.
     */
    private var clearButton: KAImageButton? = null
    private var editTxt: EditText? = null
    /**
     * Null until the first text change; afterTextChanged then stores the full field text on every
     * edit, so clearing the field leaves an empty string.
     */
    private var mobileNumber: String? = null
    private var progressDialog: Dialog? = null
    private var rootLayout: ViewGroup? = null
    /**
     * Guards attachListeners and onDestroy so globalLayoutListener is added at most once and only
     * removed if it was added.
     */
    private var listenersAttached = false
    /**
     * Runs on every global layout pass of rootLayout and fills rect with the window area left
     * visible by system UI such as the soft keyboard.
     */
    private val keyboardLayoutListener: (() -> Unit) = {
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)

    }

    // Same instance for adding and removing, so the listener can be detached again
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { keyboardLayoutListener() }

    private fun attachListeners() {
        // If already attached, the function returns before the assignment; otherwise the else
        // branch adds the listener and yields true, which sets the flag.
        listenersAttached = if (listenersAttached)
            return
        else {
            rootLayout!!.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

            true
        }

    }

    private fun changeStatusBarColor() {
        // Window.statusBarColor exists only from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // must be set for the colour to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(
                this,
                R.color.colorPrimaryDark
            )
        }
    }

    private fun clearButtonVisibility(visibility: Int) {
        clearButton = findViewById(R.id.status_btn_clear)
        clearButton!!.visibility = visibility
    }

    private fun getAppConfiguration() {
        progressbarVisibility(true)
        // Called from onResume, so the configuration is fetched again each time the screen returns
        // to the foreground.
        WebRepo.callService(object : NetworkListener.Responsebridge {
            override fun onFail(extraMsg: String?, requestType: RequestType?, error: KAError) {
                progressbarVisibility(false)
            }

            override fun onSuccess(response: JsonElement?, requestType: RequestType?) {
                try {
                    progressbarVisibility(false)
                    val json = JSONObject(response.toString())
                    // Fields are copied only when "error" is false and a "message" object exists;
                    // optString stores an empty string for any missing key. A reply without
                    // "error" makes getBoolean throw, which the catch below prints.
                    if (!json.getBoolean("error")) {
                        val messageObj = json.optJSONObject("message")
                        messageObj?.run {
                            with(Database) {
                                tnCUrl = optString("termsandcondition")
                                benefinificiaryMinAge = optString("minBeneficiaryAge")
                                customerCareHelpEmail = optString("customer_help_email")
                                customerCareHelpNumber = optString("customer_care_mobile")
                                consoleAPIURL = optString("console_url")
                                helpMsgHeader = optString("helpMessageHeader")
                                helpMsgDesc = optString("helpMessageDesc")
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, RequestType.REQUEST_TYPE_APP_CONFIGURATION, HashMap(), Constant.RETRY_COUNT)
    }

    private fun getOtp() {
        val otpParams = HashMap<String, String>()
        // Sends the number under the "mobile" key; getOtp runs only after validateAndGetStatus
        // accepts mobileNumber.
        otpParams["mobile"] = "" + mobileNumber

        progressbarVisibility(true)
        WebRepo.callTokenService(object : NetworkListener.Responsebridge {
            override fun onFail(extraMsg: String?, requestType: RequestType?, error: KAError) {
                progressbarVisibility(false)
                val message: String
                // A no-network code, in any letter case, gets its own message; every other failure
                // shows the generic error.
                if (error.errorCode.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true))
                    message = resources.getString(R.string.no_internet_connection)
                else
                    message = resources.getString(R.string.error_generic)
                Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), message, Snackbar.LENGTH_LONG, null, null)

            }

            override fun onSuccess(response: JsonElement?, requestType: RequestType?) {
                progressbarVisibility(false)
                try {
                    val json = JSONObject(response.toString())
                            // A false or missing "status" shows the server's "message" text
                            // instead of moving on.
                            if (json.optBoolean("status")) {
                                val data  = json.optJSONObject("data")
                                val intent = Intent(this@StatusActivity, OTPVerificationActivity::class.java)
                                                                // FLAG_ACTIVITY_CLEAR_TOP brings an
                                                                // OTPVerificationActivity already in the back stack
                                                                // to the top and drops the activities above it,
                                                                // rather than stacking another copy.
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.putExtra("mobile_number", mobileNumber)
                                // If "data" is absent these extras are null; if a key inside it is
                                // missing, optString and optInt give an empty string or 0.
                                intent.putExtra("hash_code", data?.optString("hash_code"))
                                intent.putExtra("length", data?.optInt("length"))
                                intent.putExtra("limit_remaining", data?.optInt("limit_remaining"))
                                intent.putExtra("resend_time", data?.optInt("resend_time"))

                                intent.putExtra("otp_event", "")
                                startActivity(intent)
                                overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                            } else {
                    Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), json.optString("message"), Snackbar.LENGTH_LONG, null, null)
                            }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }, RequestType.REQUEST_TYPE_AUTH_GET_OTP, otpParams)
    }

    private fun hasReadSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * runOnUiThread runs the show or dismiss on the UI thread whatever thread the callback uses;
     * the null-safe calls do nothing before onCreate has created progressDialog.
     */
    private fun progressbarVisibility(visibility: Boolean) {
        try {

            runOnUiThread { if (visibility) progressDialog?.show() else progressDialog?.dismiss() }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    private fun requestReadAndSendSmsPermission() {
        // When Android says a rationale should be shown, typically after an earlier denial, the
        // method returns without asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS))
            return
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_SMS), SMS_PERMISSION_CODE)
    }

    private fun setupUI(targetView: View) {
        //set up touch listener for non-text box views to hide keyboard.
        targetView.setOnTouchListener(View.OnTouchListener { v, event ->
            //If input_parent then do not touch
            if (targetView.id == R.id.status_input_parent)
                // Checks the id of the view passed in, not the touched view; if it is the input
                // parent, the touch is left unhandled.
                return@OnTouchListener false
            val actionType = event?.action
            if (actionType == MotionEvent.ACTION_DOWN) {
            } else if (actionType == MotionEvent.ACTION_UP) {
                v?.performClick()
                //click on anywhere else, hide softkeyboard
                Utility.hideSoftKeyboard(this)
            }
            true
        })
    }

    private fun validateAndGetStatus() {
        Utility.hideSoftKeyboard(this)
        if (Utility.isValidPhoneNumber(mobileNumber))
            getOtp()
        else
            Utility.showSnackBar(findViewById<View>(R.id.snackbar_layout), resources.getString(R.string.error_mobile_number), Snackbar.LENGTH_LONG, null, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.status)
        changeStatusBarColor()
        if (!hasReadSmsPermission()) {
            requestReadAndSendSmsPermission()
        }
        // The cast requires the layout's status_parent to be a RelativeLayout; any other view type
        // throws ClassCastException here.
        rootLayout = findViewById<View>(R.id.status_parent) as RelativeLayout
        attachListeners()
        progressDialog = KAProgressDialog.progressDialog(this)
        val statusParent = findViewById<View>(R.id.status_parent)
        setupUI(statusParent)
        val statusBg = findViewById<ImageView>(R.id.status_bg)
        // A failed image load is ignored and leaves status_bg without the image.
        try {
            Glide.with(applicationContext).load(R.drawable.status_bg).into(statusBg)
        } catch (e: Exception) {
        }
        editTxt = findViewById(R.id.status_txt_mob_number)
        editTxt?.setOnEditorActionListener(object: TextView.OnEditorActionListener{
            override fun onEditorAction(textView: TextView?, id: Int, event: KeyEvent?): Boolean {
                // A hardware Enter press sends ACTION_DOWN then ACTION_UP. DOWN returns true
                // without acting so the key is consumed, and UP triggers validation, so one press
                // validates once. The soft keyboard's Go action arrives as IME_ACTION_GO, usually
                // with a null event.
                val isEnterKey = event?.keyCode == KeyEvent.KEYCODE_ENTER
                val isEnterKeyUp = isEnterKey && event?.action == KeyEvent.ACTION_UP
                val isEnterKeyDown = isEnterKey && event?.action == KeyEvent.ACTION_DOWN

                return when {
                    id == EditorInfo.IME_ACTION_GO || isEnterKeyUp -> {
                        validateAndGetStatus()
                        true
                    }

                    isEnterKeyDown -> true

                    else -> {

                        false
                    }
                }


            }

        })
        editTxt!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Empty text hides the clear button and any text shows it; this also runs when the
                // clear button empties the field.
                clearButtonVisibility(if (s.isEmpty()) View.GONE else View.VISIBLE)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                mobileNumber = s.toString()
            }
        })
        findViewById<Button>(R.id.btn_status_proceed).setOnClickListener { validateAndGetStatus() }
        clearButton = findViewById(R.id.status_btn_clear)
        // Clearing the text fires the TextWatcher above, which hides this button and sets
        // mobileNumber to an empty string.
        clearButton!!.setOnClickListener {
            editTxt?.run {
                text?.clear()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (listenersAttached)
            // Removes the same globalLayoutListener instance that attachListeners added.
            rootLayout?.viewTreeObserver?.removeGlobalOnLayoutListener(globalLayoutListener)


    }

    override fun onResume() {
        super.onResume()
        getAppConfiguration()
    }

    companion object {
        /**
         * Request code passed with the READ_SMS permission request.
         */
        private val SMS_PERMISSION_CODE = 0
    }
}
