/*
 * Hosts the report screen. It reads optional booking and patient ids from the intent extras and
 * hands them to a ReportFragment placed in the report_fragment container.
 */
package com.pelrerix.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrerix.R;
import com.pelrerix.fragment.ReportFragment;

public final class ReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_activity);

        String patientId = null;
        String bookingId = null;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // With no extras, both ids stay null and are passed on to the fragment as null.
        if (extras != null) {
            bookingId = extras.getString("booking_id");
            patientId = extras.getString("patient_id");
        }

        ReportFragment reportFragment = new ReportFragment();
        reportFragment.setBookingId(bookingId);
        reportFragment.setPatientId(patientId);

        // The fragment is committed only on first creation. On recreation the restored fragment is
        // kept, and the newly built one, with its ids, is discarded.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trns = fm.beginTransaction();
            trns.replace(R.id.report_fragment, reportFragment);
            trns.commit();
        }
    }
}
