// Plain stand-in for the com.google.firebase.analytics.ktx extensions of firebase-analytics-ktx, which no
// registry here serves. FirebaseAnalytics itself is the real one (firebase-analytics).
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

/** The FirebaseAnalytics of the default FirebaseApp. */
val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)

/** Collects the parameters of one event into a Bundle. */
class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
