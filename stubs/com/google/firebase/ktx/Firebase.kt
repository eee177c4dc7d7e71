// Plain stand-in for com.google.firebase.ktx.Firebase of firebase-common-ktx (brought by
// firebase-analytics-ktx, which no registry here serves): the entry object of the Firebase Kotlin
// extensions.
package com.google.firebase.ktx

/** Receiver of the Firebase Kotlin extensions, e.g. `Firebase.analytics`. */
object Firebase
