/*
 * Help screen showing a customer care phone number and email taken from the Database companion,
 * each falling back to a string resource when unset and written back so later reads see it.
 * Tapping the phone row opens the dialer with the number filled in, tapping the email row opens an
 * email chooser, and each tap first logs a Help event to Flurry and Analytics.
 * getCustomerCareNumber fetches a number from the web and stores it on the Database instance,
 * showing a generic error snackbar on an error reply or an unreadable response.
 */
package com.pelrerix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.pelrerix.R;
import com.pelrerix.activity.BaseActivity;
import com.pelrerix.database.Database;
import com.pelrerix.misc.Analytics;
import com.pelrerix.misc.Utility;
import com.pelrerix.network.KAError;
import com.pelrerix.network.NetworkListener;
import com.pelrerix.network.Request;
import com.pelrerix.network.WebRepo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class HelpFragment extends Fragment {
    private final void getCustomerCareNumber() {
        // Sends the request with an empty parameter map; a failure reaches onFail, which does
        // nothing, so the stored number is left as it was.
        WebRepo.INSTANCE.callService(new NetworkListener.Responsebridge() {
            @Override
            public void onFail(String message, Request.RequestType requestType, KAError error) {
            }

            @Override
            public void onSuccess(JsonElement response, Request.RequestType requestType) {
                try {
                    // The response is read through its string form; a body that is not an object,
                    // or a missing or non-boolean error key, throws and lands in the catch below.
                    JSONObject jsonObject = new JSONObject(String.valueOf(response));
                    if (!jsonObject.getBoolean("error")) {
                        // An absent message key stores an empty string rather than null, as
                        // optString falls back to an empty string.
                        Database.Companion.getInstance().setCustomerCareNumber(jsonObject.optString("message"));
                    } else if (HelpFragment.this.getActivity() != null) {
                        Utility utility = Utility.INSTANCE;
                        Activity activity = HelpFragment.this.getActivity();
                        View snackbarLayout = activity.findViewById(R.id.snackbar_layout);
                        String errorMsg = HelpFragment.this.getResources().getString(R.string.error_generic);
                        utility.showSnackBar(snackbarLayout, errorMsg, Snackbar.LENGTH_LONG, null, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (HelpFragment.this.getActivity() != null) {
                        Utility utility = Utility.INSTANCE;
                        Activity activity = HelpFragment.this.getActivity();
                        View snackbarLayout = activity.findViewById(R.id.snackbar_layout);
                        String errorMsg = HelpFragment.this.getResources().getString(R.string.error_generic);
                        utility.showSnackBar(snackbarLayout, errorMsg, Snackbar.LENGTH_LONG, null, null);
                    }
                }
            }
        }, Request.RequestType.REQUEST_TYPE_CUSTOMER_CARE_NUMBER, new HashMap<>(), 3);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Hides the tips action on this screen; findItem returns null when the menu has no such
        // item, hence the check.
        MenuItem item = menu.findItem(R.id.action_tips);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ActionBar supportActionBar;
        View view = layoutInflater.inflate(R.layout.help, viewGroup, false);
        if (getActivity() != null) {
            // The host must be a BaseActivity or this cast throws ClassCastException.
            BaseActivity baseActivity = (BaseActivity) getActivity();
            supportActionBar = baseActivity.getSupportActionBar();
            // Refreshes the cart badge from the stored count each time this view is created.
            baseActivity.setBadge(Database.Companion.getInstance().getCartItemCount());
        } else {
            supportActionBar = null;
        }
        if (supportActionBar != null) {
            supportActionBar.setSubtitle("");
            // getContext is non-null here because an action bar is only found while an activity is
            // attached.
            Context context = getContext();
            supportActionBar.setTitle(context.getResources().getString(R.string.action_help));
        }
        Database.Companion companion = Database.Companion;
        String customerCareHelpNumber = companion.getCustomerCareHelpNumber();
        if (customerCareHelpNumber == null) {
            customerCareHelpNumber = getResources().getString(R.string.customerCareNumber);
        }
        // Writing the fallback back keeps the dial handler and the number text, which read the
        // companion again, from seeing null.
        companion.setCustomerCareHelpNumber(customerCareHelpNumber);
        ((RelativeLayout) view.findViewById(R.id.help_call_parent_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("HelpFor", "Mobile");
                com.flurry.android.FlurryAgent.logEvent("Help", params);
                Analytics.INSTANCE.logHelpEvent("mobile");
                // Failures such as no app handling the dial intent are swallowed, so the tap then
                // does nothing.
                try {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + Database.Companion.getCustomerCareHelpNumber()));
                    if (HelpFragment.this.getContext() != null) {
                        Context context = HelpFragment.this.getContext();
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        });
        TextView header = view.findViewById(R.id.help_title);
        header.setText(companion.getHelpMsgHeader());
        TextView desc = view.findViewById(R.id.help_txt_desc);
        desc.setText(companion.getHelpMsgDesc());
        ((RelativeLayout) view.findViewById(R.id.help_email_parent_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("HelpFor", "Email");
                com.flurry.android.FlurryAgent.logEvent("Help", params);
                Analytics.INSTANCE.logHelpEvent("email");
                // The email address is read at tap time, so the fallback set further down is
                // already in place even though this listener is added first.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{Database.Companion.getCustomerCareHelpEmail()});
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        HelpFragment.this.getResources().getString(R.string.help_email_subject));
                // The message/rfc822 type narrows the chooser toward email apps; unlike the dial
                // handler, a failure here is not caught.
                intent.setType("message/rfc822");
                if (HelpFragment.this.getContext() != null) {
                    Context context = HelpFragment.this.getContext();
                    context.startActivity(Intent.createChooser(intent,
                            HelpFragment.this.getResources().getString(R.string.help_email_chooser)));
                }
            }
        });
        TextView txtMobileNumber = view.findViewById(R.id.help_txt_mobileNumber);
        txtMobileNumber.setText(companion.getCustomerCareHelpNumber());
        String customerCareHelpEmail = companion.getCustomerCareHelpEmail();
        if (customerCareHelpEmail == null) {
            customerCareHelpEmail = getResources().getString(R.string.help_email);
        }
        companion.setCustomerCareHelpEmail(customerCareHelpEmail);
        TextView emailTv = view.findViewById(R.id.emailTv);
        emailTv.setText(companion.getCustomerCareHelpEmail());
        // Needed for onCreateOptionsMenu to be called, which is where the tips item is hidden.
        setHasOptionsMenu(true);
        return view;
    }
}
