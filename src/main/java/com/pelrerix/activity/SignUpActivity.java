/*
 * Shows a registration form as a RecyclerView of six cells, with the mobile number from the
 * launching intent filled in, and signs the user up when the register button passes validation.
 * The activity and SignupAdapter share one SignupData object: the adapter fills it in as the user
 * edits, and doSignUp sends it together with hashCode. When the server answers with status and
 * is_exist both true, hashCode is replaced with the returned value and getLoginDetails opens a
 * session with it. On success, getLoginDetails stores the login data and token and moves on to
 * city selection. The progress dialog is shown before each request and dismissed in both of its
 * callbacks.
 */
package com.pelrerix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.pelrerix.R;
import com.pelrerix.adapter.SignupAdapter;
import com.pelrerix.callback.BookingCallback;
import com.pelrerix.database.Database;
import com.pelrerix.misc.Analytics;
import com.pelrerix.misc.KAProgressDialog;
import com.pelrerix.misc.Utility;
import com.pelrerix.model.CellData;
import com.pelrerix.model.SignupData;
import com.pelrerix.network.KAError;
import com.pelrerix.network.NetworkListener;
import com.pelrerix.network.Request;
import com.pelrerix.network.RequestData;
import com.pelrerix.network.WebRepo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignUpActivity extends BaseActivity {

    /**
     * Each cell stores the ordinal of its constant, so CELL_TYPE_MOBILE_NUMBER is 0 and
     * CELL_TYPE_REFER is 5; reordering these constants changes the integers the adapter receives.
     */
    public enum CellType {
        CELL_TYPE_MOBILE_NUMBER,
        CELL_TYPE_NAME,
        CELL_TYPE_EMAIL_ID,
        CELL_TYPE_DOB,
        CELL_TYPE_GENDER,
        CELL_TYPE_REFER
    }

    private RecyclerView recyclerView;
    private SignupAdapter signupAdapter;
    private List<CellData> dataList;
    /**
     * The adapter is given this same instance and writes into it; it holds the mobile number from
     * the intent and is what doSignUp sends.
     */
    private SignupData signupData;
    private String mobileNumber;
    /**
     * Starts as the intent extra and is sent with sign-up, then is overwritten by the server's
     * hash_code before getLoginDetails sends it as a header.
     */
    private String hashCode;
    private Dialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);

        // Created before any request can start, so progressbarVisibility finds a dialog to show or
        // dismiss.
        progressDialog = KAProgressDialog.Companion.progressDialog(this);
        dataList = new ArrayList<>();
        signupData = new SignupData();

        Button sendButton = findViewById(R.id.login_btn_footer);
        sendButton.setText(getResources().getString(R.string.register_text));
        sendButton.setOnClickListener(view -> {
            if (performValidation()) {
                doSignUp();
            }
        });

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With no extras, mobileNumber and hashCode stay null and are passed on as null.
        if (bundle != null) {
            mobileNumber = bundle.getString("mobile_number");
            hashCode = bundle.getString("hashCode");
            if (signupData != null) {
                signupData.setMobNumber(mobileNumber);
            }
        }
        // Must run before setupListView, because the adapter is built around dataList.
        createDataList(); //create the cells for the list
        setupListView();

    }

    /**
     * Serialises the form and hash into a sign-up payload and posts it; only a reply with both
     * status and is_exist true leads on to getLoginDetails, and every other outcome shows a
     * snackbar.
     */
    private void doSignUp() {
        RequestData requestData = new RequestData();
        requestData.setSignUpDataV2(signupData, hashCode);
        progressbarVisibility(true);
        WebRepo.INSTANCE.callTokenService(new NetworkListener.Responsebridge() {
            @Override
            public void onSuccess(JsonElement data, Request.RequestType requestType) {
                progressbarVisibility(false);
                try {
                    // getBoolean throws a JSONException if "status" is missing or not a boolean,
                    // which reaches the catch and shows the generic error.
                    JSONObject jsonObject = new JSONObject(String.valueOf(data));
                    if (jsonObject.getBoolean("status")) {
                        JSONObject dataJSONObject = jsonObject.optJSONObject("data");
                        // Must be set before getLoginDetails is called, because that method reads
                        // the field for its header.
                        hashCode = dataJSONObject.optString("hash_code");
                        boolean isExist = dataJSONObject.optBoolean("is_exist");
                        // A reply with status true but is_exist false is still treated as a
                        // failure.
                        if (isExist) {
                            getLoginDetails();
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("SignUpStatus", "1");
                            com.flurry.android.FlurryAgent.logEvent("SignUp", params);
                            Analytics.INSTANCE.signupEvent();
                        } else {
                            Utility.INSTANCE.showSnackBar(findViewById(R.id.snackbar_layout), getResources().getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null);
                        }

                    } else {
                        Utility.INSTANCE.showSnackBar(findViewById(R.id.snackbar_layout), getResources().getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utility.INSTANCE.showSnackBar(findViewById(R.id.snackbar_layout), getResources().getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null);
                }
            }

            @Override
            public void onFail(String message, Request.RequestType requestType, KAError errorMessage) {
                progressbarVisibility(false);
                // Unlike the success path, a failure shows the message carried by the error object
                // rather than the generic text.
                Utility.INSTANCE.showSnackBar(findViewById(R.id.snackbar_layout), errorMessage.getErrorMsg(), Snackbar.LENGTH_LONG, null, null);
            }
        }, Request.RequestType.REQUEST_TYPE_SIGN_UP, requestData.getDataPayLoad());
    }

    /**
     * Requests an auth session with hashCode in a hash_code header. A true status marks the intro
     * as done and the user as logged in, saves the data object and stores the token before leaving
     * for city selection.
     */
    private void getLoginDetails() {
        RequestData requestData = new RequestData();
        requestData.setUserDetailsData(mobileNumber);
        HashMap<String, String> header = new HashMap<>();
        header.put("hash_code", hashCode);
        progressbarVisibility(true);
        WebRepo.INSTANCE.callTokenService(new NetworkListener.Responsebridge() {
            @Override
            public void onSuccess(JsonElement data, Request.RequestType requestType) {
                progressbarVisibility(false);
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(data));

                    if (jsonObject.optBoolean("status")) {
                        Database.Companion.setIntroDone(true);
                        Database.Companion.setLoggedIn(true);
                        Database.Companion.getInstance().saveLoginData(jsonObject.optJSONObject("data"));
                        // For an access_key of "abc", the stored token is "Bearer abc".
                        String authToken = "Bearer " + jsonObject.optJSONObject("data").optString("access_key");
                        Database.Companion.setJwtToken(authToken);
                        Intent intent = new Intent(SignUpActivity.this, CitySelectionActivity.class);
                        // CLEAR_TOP removes any copy of CitySelectionActivity already on the back
                        // stack above its existing instance, and finish() removes this form.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("show_home", true);
                        startActivity(intent);
                        finish();
                    } else {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("SignInStatus", "0");
                        com.flurry.android.FlurryAgent.logEvent("SignIn", params);
                        Utility.INSTANCE.showSnackBar(findViewById(R.id.snackbar_layout), getResources().getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null);
                    }
                } catch (Exception e) {
                    Utility.INSTANCE.showSnackBar(findViewById(R.id.snackbar_layout), getResources().getString(R.string.error_generic), Snackbar.LENGTH_LONG, null, null);
                }
            }

            @Override
            public void onFail(String message, Request.RequestType requestType, KAError errorMessage) {
                // Only the dialog is dismissed, so the user stays on the form with no message.
                progressbarVisibility(false);
            }
        }, Request.RequestType.REQUEST_TYPE_AUTH_SESSION_INI, header);

    }

    /**
     * The checks are chained, so the first failure skips the rest: an invalid name means email,
     * DOB and gender are never checked. The method returns true only when all four pass.
     */
    private boolean performValidation() {
        // Focus is cleared first, so that a field still being typed is stored before it is checked.
        if(signupAdapter != null && signupAdapter.getSelectedEditText() != null){
            signupAdapter.getSelectedEditText().clearFocus();

        }
        boolean nameEmailBool = false;
        boolean dobBool = false;
        boolean isGenderSelectedBool = false;
        if (signupAdapter.isValidName() && signupAdapter.isValidEmail()) {
            nameEmailBool = true;
        }

        if (nameEmailBool && signupAdapter.isValidDOB()) {
            dobBool = true;
        }

        if(dobBool && signupAdapter.isGenderSelected()){
            isGenderSelectedBool = true;
        }
        // The keyboard is hidden whatever the validation result is.
        if(signupAdapter != null) {
            signupAdapter.hideKeyboard();
        }
        return isGenderSelectedBool;
    }

    /**
     * runOnUiThread runs the change at once on the UI thread and posts it otherwise, so the
     * network callbacks can call this whatever thread they arrive on.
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

    /**
     * Adds six cells in CellType order. Only the mobile cell gets a value, and the refer cell gets
     * no placeholder.
     */
    private void createDataList() {

        CellData mobileNumberCell = new CellData();
        mobileNumberCell.setName(mobileNumber);
        mobileNumberCell.setPlaceholder("Mobile Number");
        mobileNumberCell.setCellType(CellType.CELL_TYPE_MOBILE_NUMBER.ordinal());
        if (dataList != null) {
            dataList.add(mobileNumberCell);
        }
        CellData nameCell = new CellData();
        nameCell.setPlaceholder(getResources().getString(R.string.enter_name));
        nameCell.setCellType(CellType.CELL_TYPE_NAME.ordinal());
        if (dataList != null) {
            dataList.add(nameCell);
        }

        CellData emailIdCell = new CellData();
        emailIdCell.setPlaceholder(getResources().getString(R.string.enter_email_id));
        emailIdCell.setCellType(CellType.CELL_TYPE_EMAIL_ID.ordinal());
        if (dataList != null) {
            dataList.add(emailIdCell);
        }
        CellData DOBCell = new CellData();
        DOBCell.setPlaceholder(getResources().getString(R.string.enter_dob));
        DOBCell.setCellType(CellType.CELL_TYPE_DOB.ordinal());
        if (dataList != null) {
            dataList.add(DOBCell);
        }

        CellData GenderCell = new CellData();
        GenderCell.setPlaceholder(getResources().getString(R.string.gender));
        GenderCell.setCellType(CellType.CELL_TYPE_GENDER.ordinal());
        if (dataList != null) {
            dataList.add(GenderCell);
        }
        CellData refCell = new CellData();
        refCell.setCellType(CellType.CELL_TYPE_REFER.ordinal());
        if (dataList != null) {
            dataList.add(refCell);
        }


    }

    /**
     * sets up list view with appropriate adapter
     */
    private void setupListView() {
        // The first call builds the layout manager and adapter; later calls only hand the current
        // dataList to the existing adapter and refresh it.
        if (recyclerView == null) {
            recyclerView = findViewById(R.id.signup_recycle_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            if (recyclerView != null) {
                recyclerView.setLayoutManager(layoutManager);
            }
            // Any item click redraws every cell, so a change in one cell shows up in the whole
            // list.
            signupAdapter = new SignupAdapter(this, recyclerView, dataList, signupData, new BookingCallback() {
                @Override
                public void onItemClick(View view, Object object) {
                    signupAdapter.notifyDataSetChanged();
                }
            });
            if (recyclerView != null) {
                recyclerView.setAdapter(signupAdapter);
            }
        } else {
            if (recyclerView != null) {
                recyclerView.invalidate();
            }

            if (signupAdapter != null) {
                signupAdapter.setListData(dataList);
            }
            if (null != signupAdapter) {
                signupAdapter.notifyDataSetChanged();
            }
        }
    }
}
