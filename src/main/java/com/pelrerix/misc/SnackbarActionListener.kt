package com.pelrerix.misc

import android.app.PendingIntent
import android.view.View

/**
 * Action of the in-app notification snackbar: sends the notification's pending intent.
 */
class SnackbarActionListener(val intent: PendingIntent) : View.OnClickListener {

    override fun onClick(v: View?) {
        try {
            intent.send()
        } catch (e: PendingIntent.CanceledException) {
            e.printStackTrace()
        }
    }
}
