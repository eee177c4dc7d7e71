/*
 * Shows the details of one lab test package and lets the user add it to the cart. onCreate reads
 * the test and lab ids from the intent. When opened from history, it takes a ready package object
 * from the intent and renders it at once; otherwise getTestDetails fetches the package, and its
 * success callback stores it in packageData before filling the list and header. The book button
 * compares the cart's lab with the package's lab, then either calls saveCartItems directly or asks
 * for confirmation first, and a successful save opens the cart. packageData is shared state read
 * by setListView, setHeader and the book handler, so it must be set before they run.
 */
package com.pelrerix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.pelrerix.R;
import com.pelrerix.adapter.PackageDetailsAdapter;
import com.pelrerix.callback.DialogCallback;
import com.pelrerix.database.Database;
import com.pelrerix.misc.Constant;
import com.pelrerix.misc.KAProgressDialog;
import com.pelrerix.misc.Utility;
import com.pelrerix.model.BaseObject;
import com.pelrerix.model.PackageData;
import com.pelrerix.network.KAError;
import com.pelrerix.network.NetworkListener;
import com.pelrerix.network.Request;
import com.pelrerix.network.RequestData;
import com.pelrerix.network.WebRepo;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PackageDetailsActivity extends BaseActivity {
    /** Represents the testId of selected test */
    private String testId;

    /** Represents the packageData object which contains the details of the test */
    PackageData packageData;

    /** labId to which the test belongs to */
    private String labId;

    /** Reference for the listView */
    private ExpandableListView listView;

    /** Reference for the adapter */
    private PackageDetailsAdapter adapter;

    /**
     * Created in onCreate and shown or hidden only through progressbarVisibility while a request
     * is running.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_details);

        testId = getIntent().getStringExtra("test_id");
        // Both ids are sent with every request, so each is a required extra; a missing one throws
        // here and the activity fails to start.
        Objects.requireNonNull(testId);

        labId = getIntent().getStringExtra("lab_id");
        Objects.requireNonNull(labId);

        // This flag checks whether this activity is called from CartActivity
        final boolean isFromCart = getIntent().getBooleanExtra("is_from_cart", false);

        // This flag checks whether this activity is opened from historyActivity
        final boolean isFromHistory = getIntent().getBooleanExtra("is_from_history", false);

        // From history the package arrives fully built in the intent, so no details request is
        // made later.
        if (isFromHistory) {
            packageData = getIntent().getParcelableExtra("package_data");
            Objects.requireNonNull(packageData);
        }

        progressDialog = KAProgressDialog.Companion.progressDialog(PackageDetailsActivity.this);

        Button btnBook = findViewById(R.id.detials_btn_book);

        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String labIdInCart = Database.Companion.getLabId();
                    Utility utility = Utility.INSTANCE;
                    // When Utility.isSameLabId accepts the cart's lab for this package, the item
                    // is saved straight away. Until the details have loaded, packageData is null,
                    // requireNonNull throws into the catch below, and the tap only prints a stack
                    // trace.
                    if (utility.isSameLabId(labIdInCart, Objects.requireNonNull(packageData))) {
                        saveCartItems();
                    } else {
                        String message = getResources().getString(R.string.test_package_addition_failed_msg);
                        // Exclusive packages get their own wording in the conflict dialog.
                        if (packageData.isExclusive()) {
                            message = getResources().getString(R.string.test_package_addition_failed_msg_exclusive);
                        }
                        // Only the positive button saves the item; the negative button leaves the
                        // cart as it was.
                        utility.showDialog(PackageDetailsActivity.this, packageData, 0, getResources().getString(R.string.test_package_addition_failed_msg_header), message, new DialogCallback() {
                            @Override
                            public void onPositiveButton(BaseObject selectedObject, int position) {
                                saveCartItems();
                            }

                            @Override
                            public void onNegativeButton(BaseObject selectedObject, int position) {
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Manage the bottom button view visibility
        if (isFromCart || isFromHistory) {
            btnBook.setVisibility(View.GONE);
        }

        // On this path the list and header are filled later, from the success callback of the
        // details request.
        if (!isFromHistory) {
            getTestDetails();
        } else {
            setListView();
            setHeader();
        }
    }

    /**
     * Method to get the details of selected test
     * Api is called
     */
    private void getTestDetails() {
        RequestData request = new RequestData();
        request.setTestDetailsData(testId, labId);

        HashMap<String, String> stringData = new HashMap<>();
        // Only the "data" entry of the built request is sent, converted to a string and passed as
        // a form field also named "data".
        stringData.put("data", String.valueOf(request.getData().get("data")));

        progressbarVisibility(true);
        WebRepo.INSTANCE.callService(new NetworkListener.Responsebridge() {
            @Override
            public void onSuccess(JsonElement response, Request.RequestType requestType) {
                progressbarVisibility(false);
                try {
                    JSONObject jo = new JSONObject(String.valueOf(response));
                    // A reply whose "error" is missing or false counts as success, and the first
                    // element of the "message" array holds the package. If that array is missing
                    // or empty, the exception is caught and the screen stays unfilled.
                    if (!(jo.optBoolean("error"))) {
                        JSONArray json = jo.optJSONArray("message");
                        JSONObject jsonData = json.getJSONObject(0);
                        packageData = new PackageData(jsonData, PackageData.ObjectType.OBJECT_TYPE_COMPARE);
                        setListView();
                        setHeader();
                    }
                    // The dialog was already hidden through progressbarVisibility above; this
                    // dismisses it directly as well.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String message, Request.RequestType requestType, KAError error) {
                // On failure only the progress dialog is hidden; no message is shown and
                // packageData keeps its previous value.
                progressbarVisibility(false);
            }
        }, Request.RequestType.REQUEST_TYPE_TEST_DETAILS, stringData, Constant.RETRY_COUNT);
    }

    /**
     * Method used to show/hide the progress dialog
     *
     * @param visibility Value is boolean, determining which action to be triggered
     */
    private void progressbarVisibility(final boolean visibility) {
        try {
            // Dialogs must be shown and dismissed on the UI thread, and runOnUiThread posts the
            // work there from whichever thread the callback uses.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (visibility) {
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
     * Method to add the selected test to the cart
     * Api is called
     */
    void saveCartItems() {
        RequestData request = new RequestData();
        request.setCartData(testId, labId);

        HashMap<String, String> stringData = new HashMap<>();
        stringData.put("data", String.valueOf(request.getData().get("data")));

        progressbarVisibility(true);
        WebRepo.INSTANCE.callService(new NetworkListener.Responsebridge() {
            @Override
            public void onSuccess(JsonElement response, Request.RequestType requestType) {
                progressbarVisibility(false);
                try {
                    JSONObject jo = new JSONObject(String.valueOf(response));
                    // Unlike getTestDetails, getBoolean throws when "error" is absent, so such a
                    // reply falls into the catch and the cart is not opened.
                    if (!jo.getBoolean("error")) {
                        Intent intent = new Intent(PackageDetailsActivity.this, CartActivity.class);
                        // With CLEAR_TOP, an existing CartActivity in the back stack is reused and
                        // the activities above it, including this one, are removed.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String message, Request.RequestType requestType, KAError error) {
                progressbarVisibility(false);
            }
        }, Request.RequestType.REQUEST_TYPE_SAVE_CART, stringData, Constant.RETRY_COUNT);
    }

    /**
     * Method to populate the views in the header
     * Used to populate the views in the bottom
     */
    private void setHeader() {
        TextView headerText = findViewById(R.id.details_txt_header);
        headerText.setText(packageData.getObjectName());

        //Populate the test param values
        TextView includesText = findViewById(R.id.details_txt_name);
        // For example, a package with 12 parameters shows "(Includes 12 parameters)".
        StringBuilder includesParamText = new StringBuilder("(Includes " + packageData.getPackageParamCount() + " parameters)");
        includesText.setText(includesParamText);

        TextView priceText = findViewById(R.id.details_txt_desc);
        // The price resource is a format string, and the price is inserted into it as text.
        String name = String.format(getResources().getString(R.string.price), String.valueOf(packageData.getPrice()));
        priceText.setText(name);

        LinearLayout bottomView = findViewById(R.id.details_view_bottom);
        // The lab name and registration number appear only when a non-empty registration number
        // exists; otherwise the whole bottom view is hidden.
        if (packageData.getIcmrRegNo() != null && !packageData.getIcmrRegNo().isEmpty()) {
            bottomView.setVisibility(View.VISIBLE);

            TextView labname = findViewById(R.id.details_txt_labName);
            labname.setText(packageData.getLabName());

            TextView regNo = findViewById(R.id.details_txt_icmr_reg_no);
            regNo.setText(packageData.getIcmrRegNo());
        } else {
            bottomView.setVisibility(View.GONE);
        }
    }

    /**
     * Method to create and set an adapter to listview
     */
    private void setListView() {
        // The first call binds the list view and creates the adapter. Later calls reuse both and
        // only swap in the new packageData, so the group click listener is attached once.
        if (listView == null) {
            listView = findViewById(R.id.test_details_list_view);
            adapter = new PackageDetailsAdapter(PackageDetailsActivity.this, packageData);
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                    // Group clicks are handled here so the arrow icon follows the expanded state.
                    // Returning true stops the list from toggling the group a second time by
                    // default.
                    ImageView indicator = view.findViewById(R.id.test_details_indicator);
                    if (parent.isGroupExpanded(groupPosition)) {
                        parent.collapseGroup(groupPosition);
                        indicator.setImageResource(R.drawable.down_arrow);
                    } else {
                        parent.expandGroup(groupPosition);
                        indicator.setImageResource(R.drawable.up_arrow);
                    }
                    return true;
                }
            });
            listView.setAdapter(adapter);
        } else {
            listView.invalidate();
            adapter.setPackageData(packageData);
            adapter.notifyDataSetChanged();
        }
    }
}
