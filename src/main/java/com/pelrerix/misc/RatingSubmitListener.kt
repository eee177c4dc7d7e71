package com.pelrerix.misc

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View

/**
 * "Rate" button of the rating dialog: closes it and opens the app's page in the Play Store (the
 * store's web page when no store app is installed).
 */
class RatingSubmitListener(private val activity: Activity, private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
        val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
        try {
            activity.startActivity(storeIntent)
        } catch (e: ActivityNotFoundException) {
            storeIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
            activity.startActivity(storeIntent)
        }
    }
}
