/*
 * Shows past bookings as list rows, each with a status label, colour and icon, an appointment time
 * and a booking id whose tail is coloured. getView reuses recycled views through a ViewHolder kept
 * in the view's tag and inflates history_cell only when none is given. It then fills every field
 * for the current position on each call. The status part is handed to setBookingStatus, which maps
 * the booking status to its text, colour and drawable.
 */
package com.pelrerix.adapter

import android.content.Context
import android.content.res.Resources
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.pelrerix.R
import com.pelrerix.misc.Constant.BookingStatus
import com.pelrerix.misc.Utility
import com.pelrerix.model.HistoryData

/**
 * values must be non-null at construction, since it is forced with !! for the superclass.
 */
class HistoryAdapter(context: Context, private var values: ArrayList<HistoryData>?): ArrayAdapter<HistoryData>(context,R.layout.history_cell, values!!) {
    private class ViewHolder {
        var txtBookingStatus: TextView? = null
        var txtBookingId: TextView? = null
        var txtBookingDate: TextView? = null
        var imgBookingStatus: ImageView? = null
        var txtBookingDateText: TextView? = null
    }

    /**
     * COMPLETED and CANCELED each get their own label, colour and icon. Every other status value
     * is shown as in progress.
     */
    private fun setBookingStatus (holder: ViewHolder, status: BookingStatus) {
        when (status) {
            BookingStatus.COMPLETED -> {
                holder.txtBookingStatus!!.text = context.resources.getString(R.string.completed)
                holder.txtBookingStatus!!.setTextColor(ContextCompat.getColor(context, R.color.color_green_light_1))
                holder.imgBookingStatus!!.setImageDrawable(ResourcesCompat.getDrawable(context.resources,
                        R.drawable.complete, null))
            }

            BookingStatus.CANCELED -> {
                holder.txtBookingStatus!!.text = context.resources.getString(R.string.cancelled)
                holder.txtBookingStatus!!.setTextColor(ContextCompat.getColor(context, R.color.color_red_light))
                holder.imgBookingStatus!!.setImageDrawable(ResourcesCompat.getDrawable(context.resources,
                        R.drawable.cancel, null))
            }

            else -> {
                holder.txtBookingStatus!!.text = context.resources.getString(R.string.in_progress)
                holder.txtBookingStatus!!.setTextColor(ContextCompat.getColor(context, R.color.color_brown_light))
                holder.imgBookingStatus!!.setImageDrawable(ResourcesCompat.getDrawable(context.resources,
                        R.drawable.progress, null))
            }
        }
    }

    /**
     * Each field is rewritten on every call, so a recycled view never keeps the previous row's
     * text, span or icon.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = convertView
        val viewHolder: ViewHolder

        if (convertView == null) {
            viewHolder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.history_cell, parent, false)
            viewHolder.txtBookingStatus = convertView!!.findViewById(R.id.history_txt_status) as TextView?
            viewHolder.txtBookingId = convertView.findViewById(R.id.history_booking_id) as TextView?
            viewHolder.txtBookingDate = convertView.findViewById(R.id.history_booking_date) as TextView?
            viewHolder.imgBookingStatus = convertView.findViewById(R.id.history_complete_image) as ImageView?
            viewHolder.txtBookingDateText = convertView.findViewById(R.id.history_booking_date_txt) as TextView?
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        val data = values!![position]
        val resources: Resources = context.resources
        val bookingTime = data.bookingTime!!
        // Parsed with the same pattern the stored bookingTime uses, then shown as abbreviated
        // month, day, year and 24-hour time.
        val date = Utility.dateFromString(bookingTime, "yyyy-MM-dd HH:mm:ss")
        viewHolder.txtBookingDateText!!.text = "Appointment date :"
        viewHolder.txtBookingDate!!.text = Utility.stringFromDate(date, "MMM d, yyyy H:mm")
        // The booking_id string resource is formatted with the serviceId.
        val bookingToken = String.format(resources.getString(R.string.booking_id), data.serviceId)
        // The SPANNABLE buffer type makes the TextView keep a Spannable copy, so the cast below
        // works and the span can be set on the shown text.
        viewHolder.txtBookingId!!.setText(bookingToken, TextView.BufferType.SPANNABLE)
        // Colour the part of the booking id text from the colon onwards
        val spannable = viewHolder.txtBookingId!!.text as Spannable
        // The span runs from the colon to the end of the text. For a formatted text such as "ID:
        // 57", the colon is at index 2, so characters 2 to 5 take the dark gray colour.
        val startColorIndex = bookingToken.indexOf(":")
        val color = ForegroundColorSpan(ResourcesCompat.getColor(context.resources, R.color.color_dark_gray, null))
        // INCLUSIVE_EXCLUSIVE means text inserted at the span start would take the colour, while
        // text added at the end would not.
        spannable.setSpan(color, startColorIndex, bookingToken.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val status: BookingStatus = data.bookingStatus!!
        setBookingStatus(viewHolder, status)

        return convertView
    }

    /**
     * Reads from values, so after setupListValues the count follows the replaced list.
     */
    override fun getCount(): Int {
        return values!!.size
    }

    override fun getItem(position: Int): HistoryData? {
        return values!![position]
    }

    fun setupListValues(values: ArrayList<HistoryData>) {
        // The list that rows and their count are read from is replaced. Nothing here asks the list
        // to redraw.
        this.values = values
    }
}
