/*
 * Shows the currently selected city, with its name coloured, and a button that opens
 * CitySelectionActivity to change it. onCreateView inflates the layout, sets up the action bar and
 * wires the button. onResume re-reads the city from Database and rebuilds the coloured text each
 * time the fragment returns to the foreground. The badge and the title are set only when the
 * fragment has arguments.
 */
package com.pelrerix.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import com.pelrerix.R
import com.pelrerix.activity.BaseActivity
import com.pelrerix.activity.CitySelectionActivity
import com.pelrerix.database.Database
import com.pelrerix.model.CityObject

class CityFragment : Fragment() {
    private var isFromActionBar: Boolean = false

    /**
     * Hides the tips action for this screen. findItem returns null when the menu has no such item,
     * hence the safe call.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val menuItem = menu.findItem(R.id.action_tips)
        menuItem?.isVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.city_fragment, container, false)
        var ab: ActionBar? = null
        if (activity != null) {
            ab = (activity as BaseActivity).supportActionBar
        }
        ab?.setSubtitle("")

        val changeCityBtn = root.findViewById<Button>(R.id.city_btn_change_city)
        changeCityBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val citySelectionActivityIntent = Intent(activity, CitySelectionActivity::class.java)
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing CitySelectionActivity in the task is
                // brought forward and the activities above it are closed, instead of a second copy
                // being stacked.
                citySelectionActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                citySelectionActivityIntent.putExtra("left_panel", true)
                startActivity(citySelectionActivityIntent)
            }
        })

        // Without arguments only the subtitle is cleared; the cart badge and the city title are
        // left as the activity had them.
        val existingArgs = arguments
        if (existingArgs != null) {
            isFromActionBar = existingArgs.getBoolean("is_from_actionbar")

            (activity as BaseActivity).setBadge(Database.getInstance().cartItemCount)
            if (ab != null) {
                ab.setSubtitle("")
                // context!! throws if the fragment is not attached when this runs.
                ab.setTitle(context!!.resources.getString(R.string.action_city))
            }
        }
        // Without this call onCreateOptionsMenu above is never invoked, and the tips item would
        // stay visible.
        setHasOptionsMenu(true)

        return root
    }

    /**
     * The city is read here rather than in onCreateView, so the text follows whatever is stored
     * under "selected_city" each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        // onResume can run before a view exists; in that case there is nothing to update.
        val v = view ?: return
        // Requires a CityObject stored under "selected_city"; a missing or differently typed
        // object makes the cast throw.
        val city = Database.getInstance().getCustomObject("selected_city") as CityObject

        val cityTextView = v.findViewById<TextView>(R.id.city_txt_desc)
        val format = resources.getString(R.string.current_city)
        // Set a value so we can work out its length
        val fmtStr = String.format(format, city.cityName)
        // Find the position where "is" appears; the city name follows it
        val start = fmtStr.indexOf("is", 0, false)
        // Set the text
        cityTextView.setText(fmtStr, TextView.BufferType.SPANNABLE)
        // Colour the city name dark gray
        val spannable = cityTextView.text as Spannable
        val colorSpan = ForegroundColorSpan(androidx.core.content.res.ResourcesCompat.getColor(resources, R.color.color_dark_gray, null))
        // The span skips the two letters of "is" and one space. For example, if the formatted text
        // were "Your current city is Pune", start is 18 and the span covers 21 to 25, which is
        // exactly "Pune". SPAN_INCLUSIVE_EXCLUSIVE also colours text inserted at the span's start.
        spannable.setSpan(colorSpan, start + 3, start + 3 + city.cityName!!.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    }
}
