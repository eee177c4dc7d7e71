package com.pelrerix.activity

import android.os.Bundle

import com.pelrerix.fragment.BeneficiaryFragment

/**
 * Beneficiary picker for a booking. BeneficiaryFragment reads the "cart_object" and
 * "is_from_drawer" extras from this activity's intent and sets the result itself.
 */
class BeneficiaryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a restore the fragment manager brings the fragment back into the same frame.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().run {
                add(android.R.id.content, BeneficiaryFragment())
                commit()
            }
        }
    }
}
