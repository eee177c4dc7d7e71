package com.pelrerix.activity

import android.os.Bundle

import com.pelrerix.fragment.AddressFragment

/**
 * Address book opened from a booking. With the "booking_flow" extra set, a tapped address is
 * stored as "selected_address" and the screen closes.
 */
class AddressActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment = (supportFragmentManager.findFragmentById(android.R.id.content) ?: AddressFragment()) as AddressFragment
        // The fragment's adapter takes the flag when it is built, so the flag is set before the
        // fragment is shown (and again on a restored fragment, whose field starts false).
        fragment.setBookingFlow(intent.getBooleanExtra("booking_flow", false))
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().run {
                add(android.R.id.content, fragment)
                commit()
            }
        }
    }
}
