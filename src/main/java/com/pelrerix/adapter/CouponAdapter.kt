/*
 * Shows each coupon as a list row with its code, description, price and validity time, plus a
 * button that copies the code to the clipboard. getView inflates coupon_cell only when no recycled
 * view is passed in. It caches the child views in a ViewHolder stored as the view's tag and
 * attaches the copy click once. configureCell then refills the row for the current position on
 * every call. The button carries its row position in cellIndex, so the one listener reads the
 * coupon of whatever row the view shows now. setClipboard copies the code and confirms it with a
 * snackbar in the view given to the constructor.
 */
package com.pelrerix.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.google.android.material.snackbar.Snackbar
import com.pelrerix.R
import com.pelrerix.component.KAButton
import com.pelrerix.misc.Utility
import com.pelrerix.model.BaseObject
import com.pelrerix.model.CouponData

/**
 * The view field is used only to find snackbar_layout for the copy confirmation. values must be
 * non-null at construction, because it is forced with !! when handed to the superclass.
 */
class CouponAdapter(context: Context, private val view: View,
                    private var values: ArrayList<CouponData>?): ArrayAdapter<CouponData>(context,R.layout.address_cell, values!!) {
    /**
     * Holds the row's child views so findViewById runs once per inflated view rather than on every
     * bind.
     */
    private class ViewHolder {
        var txtCodeDetails: TextView? = null
        var txtDescDetails: TextView? = null
        var txtAmountDetails: TextView? = null
        var txtValidityDetails: TextView? = null
        var btnCopy: KAButton? = null
    }

    /**
     * An exception while filling the row is printed, not rethrown. This covers a null field forced
     * with !! or an expiry text that cannot be parsed. Fields set before the failure are updated,
     * and later ones keep what the reused view last held.
     */
    private fun configureCell(holder: ViewHolder, position: Int) {
        try {
            // This must be reset on each bind, because the click listener was attached when the
            // view was first inflated and a recycled view may now show a different position.
            holder.btnCopy!!.cellIndex = position
            val data = values!![position]
            holder.txtCodeDetails!!.text = data.objectName
            holder.txtDescDetails!!.text = data.desc
            holder.txtAmountDetails!!.text = String.format(context.resources.getString(R.string.price), data.price.toString())

            val expiryDate = data.expiryDate!!
            // The stored time is read with pattern yyyy-MM-dd HH:mm:ss and shown as abbreviated
            // month, day, year and 24-hour time with no leading zero on the hour.
            val date = Utility.dateFromString(expiryDate, "yyyy-MM-dd HH:mm:ss")
            val dateString = Utility.stringFromDate(date, "MMM d, yyyy H:mm")

            holder.txtValidityDetails!!.text = dateString
            // A used coupon (isUsed equal to 1) shows the used label even if it has also expired.
            // Any other value falls through to the expiry check.
            if (data.isUsed == 1) {
                holder.btnCopy!!.text = context.resources.getString(R.string.used)
                holder.btnCopy!!.setBackgroundResource(R.drawable.round_corner_gray_button)
                holder.btnCopy!!.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_gray, null))
                holder.btnCopy!!.isEnabled = false
            } else {
                // Every branch sets the text, background, colour and enabled state, because a
                // recycled button may still carry the opposite state from its previous row.
                if (Utility.compareTodayDate(date!!)) {
                    holder.btnCopy!!.text = context.resources.getString(R.string.expire)
                    holder.btnCopy!!.setBackgroundResource(R.drawable.round_corner_gray_button)
                    holder.btnCopy!!.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_gray, null))
                    holder.btnCopy!!.isEnabled = false
                } else {
                    holder.btnCopy!!.setBackgroundResource(R.drawable.round_corner_button)
                    holder.btnCopy!!.text = context.resources.getString(R.string.copy)
                    holder.btnCopy!!.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_green, null))
                    holder.btnCopy!!.isEnabled = true
                }
            }
        } catch (exception: Exception ){
            exception.printStackTrace()
        }
    }

    /**
     * Replaces the primary clip with the given text as plain text, then shows a short snackbar.
     */
    private fun setClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
        Utility.showSnackBar(view.findViewById(R.id.snackbar_layout),
                context.resources.getString(R.string.coupon_code_copied), Snackbar.LENGTH_SHORT,
                null, null)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Check if an existing view is being reused, otherwise inflate the view
        var convertView: View? = convertView
        val viewHolder: ViewHolder

        if (convertView == null) {
            viewHolder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.coupon_cell, parent, false)
            viewHolder.txtCodeDetails = convertView!!.findViewById(R.id.coupon_txt_code_desc) as TextView?
            viewHolder.txtDescDetails = convertView.findViewById(R.id.coupon_txt_desc_details) as TextView?
            viewHolder.txtValidityDetails = convertView.findViewById(R.id.coupon_txt_validity_desc) as TextView?
            viewHolder.txtAmountDetails = convertView.findViewById(R.id.coupon_txt_amount_desc) as TextView?
            viewHolder.btnCopy = convertView.findViewById(R.id.coupon_btn_copy) as KAButton?
            viewHolder.btnCopy!!.setOnClickListener { view ->
                val btnCopy: KAButton = view as KAButton
                val data: BaseObject = values!![btnCopy.cellIndex]
                setClipboard(context, data.objectName!!)
            }
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        configureCell(viewHolder, position)

        return convertView
    }

    /**
     * Reads from values rather than the superclass copy, so after setListData the count follows
     * the new list.
     */
    override fun getCount(): Int {
        return values!!.size
    }

    override fun getItem(position: Int): CouponData? {
        return values!![position]
    }

    fun setListData(values: ArrayList<CouponData>) {
        // The list that rows and their count are read from is replaced. Nothing here asks the list
        // to redraw.
        this.values = values
    }
}
