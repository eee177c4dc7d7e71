package com.pelrerix.activity

import android.os.Bundle

import com.pelrerix.fragment.CartFragment

/**
 * Shows the cart outside the home drawer. The screen is the activity's content frame, which holds
 * CartFragment alone.
 */
class CartActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a restore the fragment manager brings the fragment back into the same frame.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().run {
                add(android.R.id.content, CartFragment())
                commit()
            }
        }
    }
}
