/*
 * Shares a health tip as plain text through the system chooser when its view is clicked. The text
 * joins the fragment's tipHeader, the tip's description and the fragment's tipFooter with single
 * spaces. A null or empty header or footer is left out. The share is logged to Flurry and to
 * Analytics before the chooser opens.
 */
package com.pelrerix.fragment

import android.content.Intent
import android.view.View
import com.flurry.android.FlurryAgent
import com.pelrerix.misc.Analytics
import com.pelrerix.model.TipObject

internal class HealthTipShareListener(private val fragment: BookTestFragment, private val tipObject: TipObject) : View.OnClickListener {

    override fun onClick(v: View) {
        try {
            // For example, header "Tip:", description "Drink water" and footer "Stay well" give
            // "Tip: Drink water Stay well"; with no header the text starts with the description.
            var tipMessage = if (fragment.tipHeader == null) "" else fragment.tipHeader!!
            if (tipMessage.isEmpty()) {
                tipMessage = tipObject.desc
            } else {
                tipMessage += " " + tipObject.desc
            }
            val tipFooter = fragment.tipFooter
            if (tipFooter != null && tipFooter.isNotEmpty()) {
                tipMessage += " " + fragment.tipFooter
            }
            FlurryAgent.logEvent("ShareTip")
            Analytics.logShareTipEvent()
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    "Text Subject")
            sharingIntent.putExtra(Intent.EXTRA_TEXT, tipMessage)
            // With no context attached nothing opens. Any exception in this handler is swallowed
            // without logging.
            fragment.context?.startActivity(Intent.createChooser(sharingIntent, "Share via"))
        } catch (e: Exception) {
        }

    }
}
