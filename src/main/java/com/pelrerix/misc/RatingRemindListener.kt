package com.pelrerix.misc

import android.app.Dialog
import android.view.View

/**
 * "Remind me later" of the rating dialog: only closes it.
 */
class RatingRemindListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
