/*
 * Runs a phone-number OTP login screen. It builds one single-digit box per OTP character, moves
 * focus as digits are typed, and sends the joined digits to the match-OTP service once every box
 * is filled. The hash_code, taken first from the intent and then from each resend or verify reply,
 * ties each request to the server's OTP session. A match either exchanges the hash for a session
 * token and opens city selection for an existing user, or opens sign-up for a new one. Network
 * callbacks toggle one shared progress dialog and report failures in a snackbar.
 */
package com.pelrerix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.pelrerix.R;
import com.pelrerix.callback.SmsListener;
import com.pelrerix.database.Database;
import com.pelrerix.misc.Analytics;
import com.pelrerix.misc.KAProgressDialog;
import com.pelrerix.misc.Utility;
import com.pelrerix.network.KAError;
import com.pelrerix.network.NetworkListener;
import com.pelrerix.network.Request;
import com.pelrerix.network.RequestData;
import com.pelrerix.network.WebRepo;
import com.pelrerix.receiver.SMSReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class OTPVerificationActivity extends BaseActivity {

    /**
     * Boxes in display order; each box's list index equals its view id, which the watcher's switch
     * relies on to find its neighbours.
     */
    private final ArrayList<EditText> allEds = new ArrayList<>();
    private String hashCode;
    /**
     * Number of OTP digits, defaulting to 4 and overwritten from the intent extras and from each
     * resend reply.
     */
    private int length = 4;
    private String mobileNumber;
    private String event;
    private Dialog progressDialog;
    /**
     * Resends left; the resend button does nothing once this is zero or below.
     */
    private int limit = 3;
    private CountDownTimer startTimer;
    private long millisInFuture = 60 * 1000;
    /**
     * Resend wait in seconds, also used as the maximum of the timer progress bar.
     */
    private int resendTime = 60;
    Button loginButton;
    private Button sendOTPButton;
    private boolean isUserExisting;

    /**
     * Rebuilds the whole row, so a resend that changes the digit count leaves no stale boxes;
     * clearing allEds first keeps list index and view id equal.
     */
    private void createOTPField() {
        ((LinearLayout) findViewById(R.id.llEditTest)).removeAllViews();
        allEds.clear();
        // Width 0 with weight 1 splits the row evenly, so with four boxes each takes a quarter of
        // the width.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.weight = 1;
        layoutParams.setMargins(16, 16, 16, 16);
        layoutParams.gravity = Gravity.CENTER;

        for (int i = 0; i < length; i++) {
            EditText editText = new EditText(OTPVerificationActivity.this);
            editText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(OTPVerificationActivity.this, R.color.white));
            // The id is the box's position, read back by OTPVerificationWatcher to decide where
            // focus goes.
            editText.setId(i);
            editText.setGravity(Gravity.CENTER);
            editText.setMaxEms(1);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.verify_OTP_text_size));
            editText.setLayoutParams(layoutParams);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            // The one-character filter means afterTextChanged only ever sees a length of 0 or 1.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            editText.addTextChangedListener(new OTPVerificationWatcher(editText));
            allEds.add(editText);
            ((LinearLayout) findViewById(R.id.llEditTest)).addView(editText);
        }
        // Every box requested focus inside the loop, which leaves the last one focused, so focus
        // is moved back to the first.
        allEds.get(0).setFocusableInTouchMode(true);
        allEds.get(0).requestFocus();
    }

    /**
     * Sends the hashCode returned by the verify step in a hash_code header to the session-start
     * service, then stores the returned login data and token.
     */
    private void getLoginDetails() {
        final RequestData userDetails = new RequestData();
        userDetails.setUserDetailsData(mobileNumber);
        final HashMap<String, String> headerAuth = new HashMap<>();
        headerAuth.put("hash_code", hashCode);
        progressbarVisibility(true);
        WebRepo.INSTANCE.callTokenService(new NetworkListener.Responsebridge() {
            @Override
            public void onSuccess(JsonElement response, Request.RequestType requestType) {
                progressbarVisibility(false);
                try {
                    final JSONObject jsonObject = new JSONObject(String.valueOf(response));
                    if (jsonObject.optBoolean("status")) {
                        final HashMap<String, String> params = new HashMap<>();
                        params.put("SignInStatus", "1");
                        com.flurry.android.FlurryAgent.logEvent("SignIn", params);
                        Analytics.INSTANCE.loginEvent();
                        Database.Companion.setIntroDone(true);
                        Database.Companion.setLoggedIn(true);
                        // The data object is stored whole, and its access_key is then saved as the
                        // JWT prefixed with the Bearer scheme word.
                        Database.Companion.getInstance().saveLoginData(jsonObject.optJSONObject("data"));

                        //Save token key
                        Database.Companion.setJwtToken("Bearer " +
                            jsonObject.optJSONObject("data").optString("access_key"));

                        final Intent intent = new Intent(OTPVerificationActivity.this, CitySelectionActivity.class);
                        // finish() removes this screen, so back does not return to OTP entry after
                        // login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("show_home", true);
                        startActivity(intent);
                        finish();
                    } else {
                        final HashMap<String, String> params = new HashMap<>();
                        params.put("SignInStatus", "0");
                        com.flurry.android.FlurryAgent.logEvent("SignIn", params);
                        showErrorView(getCommonError());
                    }
                } catch (Exception e) {
                    showErrorView(getCommonError());
                }
            }

            @Override
            public void onFail(String endPoint, Request.RequestType requestType, KAError error) {
                progressbarVisibility(false);
                showErrorView(error);
            }

        }, Request.RequestType.REQUEST_TYPE_AUTH_SESSION_INI, headerAuth);

    }

    /**
     * ANDs over all boxes, so the result is true only when every box holds a digit, and true for
     * an empty list; e.g. 1,_,3,4 gives false. As a side effect it enables or disables the verify
     * button.
     */
    private boolean isValidOTP() {

        boolean isValid = true;
        for (int i = 0, edSize = allEds.size(); i < edSize; i++) {
            isValid = isValid && allEds.get(i).getText().toString().length() > 0;
        }
        loginButton.setEnabled(isValid);
        return isValid;
    }

    private KAError getCommonError() {
        final KAError kaError = new KAError();
        kaError.setErrorCode(KAError.ERROR_COMMON);
        kaError.setErrorMsg(getResources().getString(R.string.error_generic));
        return kaError;
    }

    /**
     * Asks for a fresh OTP; a successful reply replaces hash, length, limit and resend time and
     * rebuilds the boxes, which discards any digits already typed.
     */
    private void sendOTP() {

        final HashMap<String, String> otpParams = new HashMap<>();
        otpParams.put("mobile", "" + mobileNumber);

        progressbarVisibility(true);
        WebRepo.INSTANCE.callTokenService(new NetworkListener.Responsebridge() {
            @Override
            public void onSuccess(JsonElement response, Request.RequestType requestType) {
                progressbarVisibility(false);
                try {
                    final JSONObject jsonObject = new JSONObject(String.valueOf(response));
                    if (jsonObject.optBoolean("status")) {
                        // A reply without its data object is a JSON error, caught below.
                        final JSONObject data = jsonObject.getJSONObject("data");
                        hashCode = data.optString("hash_code");
                        // optInt yields 0 for any key that is missing from the reply.
                        length = data.optInt("length");
                        limit = data.optInt("limit_remaining");
                        resendTime = data.optInt("resend_time");
                        ((ProgressBar) findViewById(R.id.timerProgressBar)).setMax(resendTime);
                        createOTPField();
                    } else {
                        Utility.INSTANCE.showSnackBar(findViewById(R.id.snackbar_layout), jsonObject.optString("message"), Snackbar.LENGTH_LONG, null, null);
                    }
                } catch (JSONException e) {
                    // A reply with status true but no data object is only logged, with no message
                    // to the user.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String endPoint, Request.RequestType requestType, KAError error) {
                progressbarVisibility(false);
                String errorMessage;
                // Only the no-network code gets its own message; every other failure shows the
                // generic error.
                if (KAError.ERROR_NO_NETWORK.equalsIgnoreCase(error.getErrorCode())) {
                    errorMessage = getResources().getString(R.string.no_internet_connection);
                } else {
                    errorMessage = getResources().getString(R.string.error_generic);
                }
                Utility.INSTANCE.showSnackBar(findViewById(R.id.snackbar_layout), errorMessage, Snackbar.LENGTH_LONG, null, null);
            }

        }, Request.RequestType.REQUEST_TYPE_AUTH_GET_OTP, otpParams);
    }

    /**
     * Joins the box texts in order, e.g. 4,7,0,2 becomes "4702", and sends it with the current
     * hashCode.
     */
    private void verifyOTP() {
        String otptext = "";
        for (int i = 0, edSize = allEds.size(); i < edSize; i++) {
            otptext = otptext + allEds.get(i).getText().toString();
        }

        final RequestData verifyOTPData = new RequestData();
        verifyOTPData.setAuthVerifyOTPData(hashCode, otptext);

        progressbarVisibility(true);

        WebRepo.INSTANCE.callTokenService(new NetworkListener.Responsebridge() {
            @Override
            public void onSuccess(JsonElement response, Request.RequestType requestType) {
                progressbarVisibility(false);
                try {
                    final JSONObject jsonObject = new JSONObject(String.valueOf(response));
                    if (jsonObject.optBoolean("status")) {
                        final JSONObject data = jsonObject.optJSONObject("data");
                        // The hash is replaced by the reply's value, so getLoginDetails and the
                        // sign-up screen both use the post-verification hash.
                        hashCode = data.optString("hash_code");
                        isUserExisting = data.optBoolean("is_exist");
                        // is_exist picks the path: an existing user goes on to the token call, and
                        // anyone else goes to sign-up with the number and hash.
                        if (isUserExisting) {
                            getLoginDetails();
                        } else {
                            final Intent intent = new Intent(OTPVerificationActivity.this, SignUpActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("mobile_number", mobileNumber);
                            intent.putExtra("hashCode", hashCode);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                    } else {
                        // The server's own responsecode and message become the error shown,
                        // instead of the generic text.
                        final KAError kaError = new KAError(jsonObject.optString("responsecode"),
                            jsonObject.optString("message"));
                        showErrorView(kaError);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorView(getCommonError());
                }
            }

            @Override
            public void onFail(String endPoint, Request.RequestType requestType, KAError error) {
                progressbarVisibility(false);
                // Any verify failure is logged as a SignUp event with status 0 before the error is
                // shown.
                final HashMap<String, String> params = new HashMap<>();
                params.put("SignUpStatus", "0");
                com.flurry.android.FlurryAgent.logEvent("SignUp", params);
                ///Show error
                showErrorView(error);
            }

        }, Request.RequestType.REQUEST_TYPE_AUTH_MATCH_OTP, verifyOTPData.getDataPayLoad());
    }

    /**
     * Only the error's message reaches the user; its code is not shown.
     */
    private void showErrorView(KAError error) {
        Utility.INSTANCE.showSnackBar(findViewById(R.id.snackbar_layout), error.getErrorMsg(), Snackbar.LENGTH_LONG, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_verify);
        progressDialog = KAProgressDialog.Companion.progressDialog(this);
        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // Without extras no boxes are built, the fields keep their defaults and mobileNumber stays
        // null.
        if (bundle != null) {
            mobileNumber = bundle.getString("mobile_number");
            event = bundle.getString("otp_event");
            hashCode = bundle.getString("hash_code");
            limit = bundle.getInt("limit_remaining");
            resendTime = bundle.getInt("resend_time");
            // The wait is derived from the extra in seconds, e.g. 30 becomes 30000 ms.
            millisInFuture = (long) resendTime * 1000;
            length = bundle.getInt("length");
            ((ProgressBar) findViewById(R.id.timerProgressBar)).setMax(resendTime);
            createOTPField();
        }
        loginButton = findViewById(R.id.login_btn_footer);
        // Stays disabled until isValidOTP finds every box filled or an SMS fills them.
        loginButton.setEnabled(false);
        loginButton.setText(getResources().getString(R.string.verify_otp));
        loginButton.setOnClickListener(v -> verifyOTP());
        sendOTPButton = findViewById(R.id.verify_otp_btn_otp);
        sendOTPButton.setOnClickListener(v -> {
            // Further taps are ignored once the resend limit from the intent or the last reply
            // reaches 0.
            if (limit > 0) {
                sendOTP();
            }
        });
        initReceiver();
    }

    /**
     * Starts the Play services SMS Retriever and binds the listener only after it has started.
     * Each received character goes into the box at the same index, e.g. "4702" fills four boxes.
     * Each setText fires that box's watcher, so filling the last box triggers verifyOTP.
     */
    private void initReceiver() {
        final Task<Void> task = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                SMSReceiver.Companion.bindListener(new SmsListener() {
                    @Override
                    public void messageReceived(final String messageText) {
                        loginButton.setEnabled(true);
                        for (int i = 0; i < messageText.length(); i++) {
                            allEds.get(i).setText(String.valueOf(messageText.charAt(i)));
                        }
                    }
                });
            }
        });

        // A failed start is ignored, and the digits can still be typed by hand.
        task.addOnFailureListener(e -> {
            // Failed to init listener
        });
    }

    private void hideKeyboard() {
        Utility.INSTANCE.hideSoftKeyboard(this);
    }

    /**
     * Posting through runOnUiThread lets the network callbacks call this; the null checks cover a
     * dialog that has not been created.
     */
    private void progressbarVisibility(final boolean visible) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        if (progressDialog != null) {
                            progressDialog.show();
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding stops the SMS receiver from writing into the boxes of a destroyed activity.
        SMSReceiver.Companion.unbindListener();
        if (startTimer != null) {
            startTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * One watcher per box moves focus forward when a digit is typed and back when it is deleted,
     * then tries auto-submission.
     */
    private final class OTPVerificationWatcher implements TextWatcher {
        private final EditText editText;

        public OTPVerificationWatcher(EditText editText) {
            this.editText = editText;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // This local length shadows the field and is this box's text length, 0 or 1.
            int length = s.length();
            // Keeps the caret after the single character.
            editText.setSelection(s.length());
            // Move focus forward on input and backward on delete
            switch (editText.getId()) {
                // The first box only moves forward, since there is no box before it.
                case 0:
                    if (length == 1) {
                        allEds.get(0).clearFocus();
                        allEds.get(1).requestFocus();
                    }
                    break;
                case 1:
                    if (length == 1) {
                        allEds.get(1).clearFocus();
                        allEds.get(2).requestFocus();
                    } else if (length == 0) {
                        allEds.get(0).requestFocus();
                    }
                    break;
                case 2:
                    if (length == 1) {
                        allEds.get(2).clearFocus();
                        allEds.get(3).requestFocus();
                    } else if (length == 0) {
                        allEds.get(1).requestFocus();
                    }
                    break;
                // From the fourth box on, focus moves on only if a later box exists; otherwise the
                // keyboard is hidden. Boxes with an id above 5 match no case, so typing there
                // moves no focus.
                case 3:
                    if (length == 1) {
                        allEds.get(3).clearFocus();
                        if (allEds.size() < 5) {
                            hideKeyboard();
                        } else {
                            allEds.get(4).requestFocus();
                        }
                    } else if (length == 0) {
                        allEds.get(2).requestFocus();
                    }
                    break;
                case 4:
                    if (length == 1) {
                        allEds.get(4).clearFocus();
                        if (allEds.size() < 6) {
                            hideKeyboard();
                        } else {
                            allEds.get(5).requestFocus();
                        }
                    } else if (length == 0) {
                        allEds.get(3).requestFocus();
                    }
                    break;
                case 5:
                    if (length == 1) {
                        allEds.get(5).clearFocus();
                        if (allEds.size() < 7) {
                            hideKeyboard();
                        } else {
                            allEds.get(6).requestFocus();
                        }
                    } else if (length == 0) {
                        allEds.get(4).requestFocus();
                    }
                    break;
            }

            // Runs after every change, so the request goes out as soon as the last empty box is
            // filled, whether typed by hand or written from an SMS.
            if (isValidOTP()) {
                verifyOTP();
            }
        }

    }
}
