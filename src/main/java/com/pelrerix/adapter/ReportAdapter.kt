/*
 * Fills report list rows from a list of ReportDetails. A row is inflated from report_cell only
 * when the list view offers none to reuse, and its child views are cached in a ViewHolder kept in
 * the row's tag. getView picks or builds the row and passes the holder and item to configureCell,
 * which sets the texts, grey spans, background and icon. getItem and getCount read the adapter's
 * own values field, which setListItems replaces, so both follow the newest list passed in.
 */
package com.pelrerix.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelrerix.R
import com.pelrerix.misc.Utility
import com.pelrerix.model.ReportDetails

class ReportAdapter(context: Context, private var values: ArrayList<ReportDetails>):
        ArrayAdapter<ReportDetails>(context, R.layout.report_cell, values) {

    /**
     * Holds the child views looked up once per inflated row, so reused rows skip findViewById.
     */
    private class ViewHolder {
        lateinit var viewParent: RelativeLayout
        lateinit var txtReportId: TextView
        lateinit var txtTestNames: TextView
        lateinit var txtBookingDate: TextView
        lateinit var smartImageView: ImageView
    }

    override fun getItem(position: Int): ReportDetails? {
        return values[position]
    }

    override fun getCount(): Int {
        return values.size
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View
        val viewHolder: ViewHolder

        // A null convertView means no recycled row is available. Otherwise the row was built by
        // this branch earlier, and its tag holds its ViewHolder.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            rowView = inflater.inflate(R.layout.report_cell, parent, false)

            // configure view holder
            viewHolder = ViewHolder()
            viewHolder.viewParent = rowView.findViewById(R.id.report_view_parent)
            viewHolder.txtReportId = rowView.findViewById(R.id.report_booking_id)
            viewHolder.txtTestNames = rowView.findViewById(R.id.report_test_names)
            viewHolder.txtBookingDate = rowView.findViewById(R.id.report_booking_date)
            viewHolder.smartImageView = rowView.findViewById(R.id.smartImageView)
            rowView.tag = viewHolder
        } else {
            rowView = convertView
            viewHolder = rowView.tag as ViewHolder
        }

        val reportDetails = values[position]
        configureCell(viewHolder, reportDetails)
        return rowView
    }

    /**
     * Every visual property is set on each call, with both branches of each condition covered,
     * because a reused row still carries the values of the item it showed before.
     */
    private fun configureCell(holder: ViewHolder, details: ReportDetails) {
        holder.txtTestNames.text = details.objectName

        val resourcs = context.resources
        val reportId = String.format(resourcs.getString(R.string.booking_id), details.serviceId)

        // bookingTime must be non-null and in yyyy-MM-dd HH:mm:ss form. It is reformatted as month
        // abbreviation, day and year before being placed in the apt_date string.
        val date = Utility.dateFromString(details.bookingTime!!, "yyyy-MM-dd HH:mm:ss")
        val serDate = Utility.stringFromDate(date, "MMM d, yyyy")
        val bookingDate = String.format(resourcs.getString(R.string.apt_date), serDate)
        // grey out everything from the label's colon onwards
        val idPosition = reportId.indexOf(":")
        // BufferType.SPANNABLE makes the TextView keep a Spannable, so the cast below works and
        // the span changes the shown text. For a 14-character label with its colon at index 10,
        // characters 10 to 13 turn grey.
        holder.txtReportId.setText(reportId, TextView.BufferType.SPANNABLE)
        var spannable = holder.txtReportId.text as Spannable
        spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resourcs, R.color.color_gray, null)),
                idPosition, reportId.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val datePosition = bookingDate.indexOf(":")
        holder.txtBookingDate.setText(bookingDate, TextView.BufferType.SPANNABLE)
        spannable = holder.txtBookingDate.text as Spannable
        spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resourcs, R.color.color_gray, null)),
                datePosition, bookingDate.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)


        // A readStatus of 0 gives the yellow lined background, and any other value gives plain
        // white.
        if (details.readStatus == 0) {
            holder.viewParent.setBackgroundResource(R.drawable.lined_yellow_bg)
        } else {
            holder.viewParent.setBackgroundColor(ResourcesCompat.getColor(context.resources,
                    R.color.color_white, null))
        }
        // The comparison ignores case, so "TRUE" also shows the icon. INVISIBLE keeps the icon's
        // space, so the row layout does not shift.
        if (details.isSmartAvail.equals("true", true)) {
            holder.smartImageView.visibility = View.VISIBLE

        } else {
            holder.smartImageView.visibility = View.INVISIBLE

        }
    }

    fun setListItems(values: ArrayList<ReportDetails>) {
        this.values = values
    }
}
