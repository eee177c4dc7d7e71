/*
 * Hosts the referral screen by placing a ReferFragment into the layout's refer_fragment container.
 */
package com.pelrerix.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrerix.R;
import com.pelrerix.fragment.ReferFragment;

public final class ReferActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refer);

        ReferFragment referFragment = new ReferFragment();

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, so no second copy is stacked.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trns = fm.beginTransaction();
            trns.replace(R.id.refer_fragment, referFragment);
            trns.commit();
        }
    }
}
